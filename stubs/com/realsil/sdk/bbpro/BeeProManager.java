// Stands in for the Realsil SDK's BeeProManager: connects to the stand-in Earbud of a Bluetooth address
// and reports 263 (connected), then 264 (data prepared) when data is synced, and 260 on disconnect.
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.equalizer.EqModelClient;
import com.realsil.sdk.bbpro.equalizer.GetEqEntryIndexReq;
import com.realsil.sdk.bbpro.internal.BaseBeeProManager;
import com.realsil.sdk.bbpro.internal.Earbud;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.RwsInfo;
import com.realsil.sdk.bbpro.vendor.VendorModelClient;

public final class BeeProManager extends BaseBeeProManager {
    public static final int STATE_DISCONNECTED = 260, STATE_CONNECTED = 263, STATE_DATA_PREPARED = 264;
    private static BeeProManager instance;
    private BeeProParams params = new BeeProParams.Builder().build();
    private final VendorModelClient vendorClient = new VendorModelClient(this);
    private final EqModelClient eqModelClient = new EqModelClient(this);

    private BeeProManager() {
    }

    public static synchronized BeeProManager getInstance(Context context) {
        if (instance == null) instance = new BeeProManager();
        return instance;
    }

    public void initialize(BeeProParams params) {
        this.params = params;
    }

    /**
     * This stub connects without any Bluetooth link: it looks up the Earbud for the address, marks
     * it connected and posts the states at once, unlike the Realsil SDK, whose connection goes
     * over the radio and whose states follow the link.
     */
    public BeeError connect(BluetoothDevice device) {
        if (device == null) return new BeeError(BeeError.INVALID_PARAMETER);
        Earbud b = Earbud.of(device.getAddress());
        if (bud != null && bud != b) bud.connected = false;
        if (bud != b) deviceInfo = new DeviceInfo(b);
        bud = b;
        b.connected = true;
        reportState(STATE_CONNECTED);
        if (params.syncDataWhenConnected) reportState(STATE_DATA_PREPARED);
        return new BeeError(BeeError.SUCCESS);
    }

    public void disconnect() {
        if (connectedEarbud() == null) return;
        bud.connected = false;
        reportState(STATE_DISCONNECTED);
    }

    @Override
    public void reportEqEntryIndex() {
        Earbud b = connectedEarbud();
        if (b != null) eqModelClient.getEqEntryIndex(new GetEqEntryIndexReq.Builder(0, b.gamingEnabled ? 1 : 0).build());
    }

    public VendorModelClient getVendorClient() { return vendorClient; }
    public EqModelClient getEqModelClient() { return eqModelClient; }

    /** The last connected earbuds' info (blank before any connection). */
    public DeviceInfo getDeviceInfo() { return deviceInfo; }

    /** Asks the earbuds for their battery; the answer comes as indicator 39. */
    public RwsInfo getRwsInfo() {
        if (connectedEarbud() == null) return null;
        reportInfo(39);
        return deviceInfo.wrapperRwsInfo();
    }

    /** Renames the earbuds (names of 1 to 40 characters). */
    public BeeError changeDeviceName(byte type, String name) {
        Earbud b = connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (name == null || name.isEmpty() || name.length() > 40) return new BeeError(BeeError.INVALID_PARAMETER);
        b.name = name;
        return new BeeError(BeeError.SUCCESS);
    }
}
