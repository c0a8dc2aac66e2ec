// Stands in for the Realsil SDK's GetEqEntryIndexReq: asks for the active EQ entry of a mode (0 normal, 1 gaming, 2 ANC).
package com.realsil.sdk.bbpro.equalizer;

public final class GetEqEntryIndexReq {
    public final int type, mode;

    private GetEqEntryIndexReq(int type, int mode) {
        this.type = type;
        this.mode = mode;
    }

    public static final class Builder {
        private final int type, mode;

        public Builder(int type, int mode) {
            this.type = type;
            this.mode = mode;
        }

        public GetEqEntryIndexReq build() { return new GetEqEntryIndexReq(type, mode); }
    }
}
