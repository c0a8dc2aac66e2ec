// Stands in for the Realsil SDK's APT volume info: the main channel's current and highest level.
package com.realsil.sdk.bbpro.apt;

public final class AptVolumeInfo {
    private final int mainLchVolumeLevel, mainMaxVolumeLevel;

    public AptVolumeInfo(int mainLchVolumeLevel, int mainMaxVolumeLevel) {
        this.mainLchVolumeLevel = mainLchVolumeLevel;
        this.mainMaxVolumeLevel = mainMaxVolumeLevel;
    }

    public int getMainLchVolumeLevel() { return mainLchVolumeLevel; }
    public int getMainMaxVolumeLevel() { return mainMaxVolumeLevel; }
}
