// Stands in for the Realsil SDK's EqModelClient: EQ entries and gaming mode of the stand-in Earbud,
// answered through EqModelCallback on the main looper. Modes: 0 normal, 1 gaming, 2 ANC.
package com.realsil.sdk.bbpro.equalizer;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.internal.BaseBeeProManager;
import com.realsil.sdk.bbpro.internal.Earbud;
import com.realsil.sdk.bbpro.internal.ModelClientCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In this stub each request is answered from fields of the Earbud object and posted to the
 * callbacks on the main looper, with no command reaching a device, unlike the Realsil SDK, which
 * sends EQ and gaming-mode commands to the earbuds over Bluetooth and reports once they answer.
 */
public final class EqModelClient {
    private final BaseBeeProManager manager;
    private final List<EqModelCallback> callbacks = new CopyOnWriteArrayList<>();

    public EqModelClient(BaseBeeProManager manager) { this.manager = manager; }

    public void registerCallback(ModelClientCallback cb) {
        if (cb instanceof EqModelCallback && !callbacks.contains(cb)) callbacks.add((EqModelCallback) cb);
    }

    public void unregisterCallback(ModelClientCallback cb) { callbacks.remove(cb); }

    private void report(Consumer<EqModelCallback> c) {
        manager.post(() -> { for (EqModelCallback cb : callbacks) c.accept(cb); });
    }

    private static boolean valid(Earbud b, int mode, int index) {
        return mode >= 0 && mode < Earbud.EQ_MODES && index >= 0 && index < b.eq[mode].length;
    }

    public boolean isGamingModeEnabled() {
        Earbud b = manager.connectedEarbud();
        return b != null && b.gamingEnabled;
    }

    public BeeError queryEqEntryNumber() {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        int normal = b.eq[0].length, gaming = b.eq[1].length;
        report(cb -> cb.onAudioEqEntryNumberReport((byte) 0, normal, gaming));
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getEqIndexParameter(int mode, byte index) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!valid(b, mode, index)) return new BeeError(BeeError.INVALID_PARAMETER);
        EqIndex eq = new EqIndex(index, b.eqSampleRate, b.eq[mode][index].clone());
        report(cb -> cb.onAudioEqIndexParamsReport((byte) 0, eq));
        return new BeeError(BeeError.SUCCESS);
    }

    /** Stores the entry's parameters and makes it the mode's active entry. */
    public BeeError setEqIndexParameter(int mode, int index, int sampleRate, byte[] eqData) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!valid(b, mode, index) || eqData == null) return new BeeError(BeeError.INVALID_PARAMETER);
        b.eq[mode][index] = eqData.clone();
        b.eqSampleRate = sampleRate;
        b.activeEq[mode] = index;
        report(cb -> cb.onSetAudioEqIndexParamsResponse((byte) 0, mode, sampleRate, index));
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError setEqEntryIndex(SetEqEntryIndexReq req) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!valid(b, req.mode, req.eqIndex)) return new BeeError(BeeError.INVALID_PARAMETER);
        if (b.activeEq[req.mode] == req.eqIndex) return new BeeError(BeeError.SUCCESS); // reports a change only
        b.activeEq[req.mode] = req.eqIndex;
        EqEntryIndex e = new EqEntryIndex(req.mode, req.eqIndex);
        report(cb -> cb.onAudioEqEntryIndexReport((byte) 0, e));
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getEqEntryIndex(GetEqEntryIndexReq req) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!valid(b, req.mode, 0)) return new BeeError(BeeError.INVALID_PARAMETER);
        EqEntryIndex e = new EqEntryIndex(req.mode, b.activeEq[req.mode]);
        report(cb -> cb.onAudioEqEntryIndexReport((byte) 0, e));
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError toggleGamingMode() {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!b.gamingSupported) return new BeeError(BeeError.NOT_SUPPORTED);
        boolean on = b.gamingEnabled = !b.gamingEnabled;
        report(cb -> cb.onGamingModeStatusChanged(on));
        return new BeeError(BeeError.SUCCESS);
    }

    /** Latency levels 0 to 4, only while gaming mode is on; read back with indicator 21. */
    public BeeError setLowLatencyLevel(int level) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!b.gamingEnabled) return new BeeError(BeeError.NOT_SUPPORTED);
        if (level < 0 || level > 4) return new BeeError(BeeError.INVALID_PARAMETER);
        b.latencyLevel = level;
        return new BeeError(BeeError.SUCCESS);
    }
}
