// Stands in for the Realsil SDK's VendorModelClient: requests to the stand-in Earbud, answered through
// VendorModelCallback: indicators 16 ANC group, 17 ANC, 25 APT, 40 listening-mode info, 41 listening-mode
// cycle, 21 gaming mode, 33 APT volume, 55 ear detection (followed by the active EQ entry); operations 20 key map set, 36 cycle set.
package com.realsil.sdk.bbpro.vendor;

import com.realsil.sdk.bbpro.apt.GetAptVolumeInfoReq;
import com.realsil.sdk.bbpro.apt.SetAptVolumeReq;
import com.realsil.sdk.bbpro.core.AppReq;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.internal.BaseBeeProManager;
import com.realsil.sdk.bbpro.internal.Earbud;

/**
 * Requests here go over no Bluetooth link, whereas the Realsil SDK's client sends each command to
 * the earbuds. Each method reads or changes the Earbud object in memory and passes the result to
 * the manager's report methods before it returns.
 */
public final class VendorModelClient {
    private final BaseBeeProManager manager;

    public VendorModelClient(BaseBeeProManager manager) { this.manager = manager; }

    /** Answers with the ANC group (16) and the listening-mode info (40). */
    public BeeError queryListeningModeInfo() {
        if (manager.connectedEarbud() == null) return new BeeError(BeeError.NOT_CONNECTED);
        manager.reportInfo(16, 40);
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError enableAnc(int group) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (group < 0 || group >= b.ancGroupNum) return new BeeError(BeeError.INVALID_PARAMETER);
        b.ancGroupIndex = group;
        return setModes(b, true, false);
    }

    public BeeError disableAnc() {
        Earbud b = manager.connectedEarbud();
        return b == null ? new BeeError(BeeError.NOT_CONNECTED) : setModes(b, false, b.aptEnabled);
    }

    /** 0 = all off, 1 = ANC (current group), 3 = APT. */
    public BeeError setListeningMode(byte mode) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (mode != 0 && mode != 1 && mode != 3) return new BeeError(BeeError.INVALID_PARAMETER);
        return setModes(b, mode == 1, mode == 3);
    }

    private BeeError setModes(Earbud b, boolean anc, boolean apt) {
        boolean aptChanged = b.aptEnabled != apt, ancChanged = b.ancEnabled != anc;
        b.ancEnabled = anc;
        b.aptEnabled = apt;
        if (aptChanged) manager.reportInfo(25);
        if (anc) manager.reportInfo(16);
        if (ancChanged) manager.reportInfo(17);
        manager.reportInfo(40);
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getListeningModeCycle() {
        if (manager.connectedEarbud() == null) return new BeeError(BeeError.NOT_CONNECTED);
        manager.reportInfo(41);
        return new BeeError(BeeError.SUCCESS);
    }

    /** 1 = ANC, APT and off; 2 = ANC and APT. Result: operation 36, then indicator 41. */
    public BeeError setListeningModeCycle(byte cycle) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        boolean ok = cycle == 1 || cycle == 2;
        if (ok) b.listeningModeCycle = cycle;
        manager.reportOperation(36, ok ? 0 : 1);
        if (ok) manager.reportInfo(41);
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getKeyMmiMap() {
        if (manager.connectedEarbud() == null) return new BeeError(BeeError.NOT_CONNECTED);
        manager.reportKeys();
        return new BeeError(BeeError.SUCCESS);
    }

    /** value = bud, scenario, click type, MMI; the result comes as operation 20. */
    public BeeError setKeyMmiMap(byte[] value) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        manager.reportOperation(20, b.setKey(value) ? 0 : 1);
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getGamingModeState() {
        if (manager.connectedEarbud() == null) return new BeeError(BeeError.NOT_CONNECTED);
        manager.reportInfo(21);
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError getEarDetectionStatus() {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!b.earDetectionSupported) return new BeeError(BeeError.NOT_SUPPORTED);
        manager.reportInfo(55);
        manager.reportEqEntryIndex();
        return new BeeError(BeeError.SUCCESS);
    }

    public BeeError toggleEarDetectionStatus() {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (!b.earDetectionSupported) return new BeeError(BeeError.NOT_SUPPORTED);
        b.earDetectionOn = !b.earDetectionOn;
        manager.reportInfo(55);
        manager.reportEqEntryIndex();
        return new BeeError(BeeError.SUCCESS);
    }

    /** APT volume requests; both are answered with indicator 33. */
    public BeeError sendAppReq(AppReq req) {
        Earbud b = manager.connectedEarbud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        if (req instanceof SetAptVolumeReq) {
            SetAptVolumeReq set = (SetAptVolumeReq) req;
            if (set.version != b.aptVolumeVersion || set.volumeLevel < 0 || set.volumeLevel > b.aptMaxVolumeLevel)
                return new BeeError(BeeError.INVALID_PARAMETER);
            b.aptVolumeLevel = set.volumeLevel;
        } else if (!(req instanceof GetAptVolumeInfoReq)) {
            return new BeeError(BeeError.NOT_SUPPORTED);
        }
        manager.reportInfo(33);
        return new BeeError(BeeError.SUCCESS);
    }
}
