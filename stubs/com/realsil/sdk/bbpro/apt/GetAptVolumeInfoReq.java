// Stands in for the Realsil SDK's GetAptVolumeInfoReq: asks the earbuds for the APT volume (answered by indicator 33).
package com.realsil.sdk.bbpro.apt;

import com.realsil.sdk.bbpro.core.AppReq;

public final class GetAptVolumeInfoReq extends AppReq {
    public final int version;

    private GetAptVolumeInfoReq(int version) { this.version = version; }

    public static final class Builder {
        private final int version;

        public Builder(int version) { this.version = version; }

        public GetAptVolumeInfoReq build() { return new GetAptVolumeInfoReq(version); }
    }
}
