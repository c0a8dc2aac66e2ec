// Stands in for the Realsil SDK's BaseBeeProManager: the link to one stand-in Earbud and the callbacks,
// which are all called on the main looper, in the order the earbuds answer.
package com.realsil.sdk.bbpro.internal;

import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.vendor.VendorModelCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseBeeProManager {
    private final List<BumblebeeCallback> managerCallbacks = new CopyOnWriteArrayList<>();
    private final List<VendorModelCallback> vendorCallbacks = new CopyOnWriteArrayList<>();
    protected Earbud bud;
    protected DeviceInfo deviceInfo = new DeviceInfo(Earbud.blank());

    /** The connected earbuds, or null. */
    public Earbud connectedEarbud() {
        Earbud b = bud;
        return b != null && b.connected ? b : null;
    }

    public void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void addManagerCallback(BumblebeeCallback cb) { if (cb != null && !managerCallbacks.contains(cb)) managerCallbacks.add(cb); }
    public void removeManagerCallback(BumblebeeCallback cb) { managerCallbacks.remove(cb); }
    public void registerVendorModelCallback(VendorModelCallback cb) { if (cb != null && !vendorCallbacks.contains(cb)) vendorCallbacks.add(cb); }
    public void unregisterVendorModelCallback(VendorModelCallback cb) { vendorCallbacks.remove(cb); }

    public void reportState(int state) {
        post(() -> { for (BumblebeeCallback cb : managerCallbacks) cb.onStateChanged(state); });
    }

    public void reportInfo(int... indicators) {
        DeviceInfo info = deviceInfo;
        post(() -> { for (int i : indicators) for (VendorModelCallback cb : vendorCallbacks) cb.onDeviceInfoChanged(i, info); });
    }

    public void reportOperation(int operation, int status) {
        post(() -> { for (VendorModelCallback cb : vendorCallbacks) cb.onOperationComplete(operation, (byte) status); });
    }

    /** The earbuds re-report their active EQ entry after an ear-detection query or change. */
    public void reportEqEntryIndex() {
    }

    public void reportKeys() {
        DeviceInfo info = deviceInfo;
        post(() -> { for (VendorModelCallback cb : vendorCallbacks) cb.onKeyMapSettingsReported(info.getKeyMmiSettings()); });
    }
}
