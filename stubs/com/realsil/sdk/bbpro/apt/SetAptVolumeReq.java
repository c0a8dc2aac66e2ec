// Stands in for the Realsil SDK's SetAptVolumeReq: asks the earbuds to set the APT volume level.
package com.realsil.sdk.bbpro.apt;

import com.realsil.sdk.bbpro.core.AppReq;

public final class SetAptVolumeReq extends AppReq {
    public final int version, volumeLevel;
    public final byte channel;

    private SetAptVolumeReq(Builder b) {
        version = b.version;
        channel = b.channel;
        volumeLevel = b.volumeLevel;
    }

    public static final class Builder {
        private final int version;
        private final byte channel;
        private int volumeLevel;

        public Builder(int version, byte channel) {
            this.version = version;
            this.channel = channel;
        }

        public Builder volumeLevel(int level) { volumeLevel = level; return this; }
        public SetAptVolumeReq build() { return new SetAptVolumeReq(this); }
    }
}
