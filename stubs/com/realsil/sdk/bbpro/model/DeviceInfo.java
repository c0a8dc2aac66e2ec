// Stands in for the Realsil SDK's DeviceInfo: what the manager knows of the connected earbuds (read from the stand-in Earbud).
package com.realsil.sdk.bbpro.model;

import com.realsil.sdk.bbpro.apt.AptVolumeInfo;
import com.realsil.sdk.bbpro.internal.Earbud;

import java.util.ArrayList;
import java.util.List;

public final class DeviceInfo {
    private final Earbud bud;

    public DeviceInfo(Earbud bud) { this.bud = bud; }

    public boolean isAptEnabled() { return bud.aptEnabled; }
    public boolean isAncEnabled() { return bud.ancEnabled; }
    public boolean isGamingModeEnabled() { return bud.gamingEnabled; }
    public boolean isGamingModeSupported() { return bud.gamingSupported; }
    public boolean isEarDetectionOn() { return bud.earDetectionOn; }
    public int getListeningModeCycle() { return bud.listeningModeCycle; }
    public int getCurrentLatencyLevel() { return bud.latencyLevel; }
    public int getAptVolumeVersion() { return bud.aptVolumeVersion; }

    public LlAptBasicInfo getAncGroup() {
        return LlAptBasicInfo.builder(new byte[]{0, 0, (byte) bud.ancGroupIndex, (byte) bud.ancGroupNum});
    }

    public List<KeyMmiSettings> getKeyMmiSettings() {
        synchronized (bud) { return new ArrayList<>(bud.keys); }
    }

    public AptVolumeInfo getAptVolumeInfo() {
        return new AptVolumeInfo(bud.aptVolumeLevel, bud.aptMaxVolumeLevel);
    }

    public RwsInfo wrapperRwsInfo() {
        return new RwsInfo(bud.connected && bud.leftConnected, bud.leftBattery, bud.connected && bud.rightConnected, bud.rightBattery);
    }
}
