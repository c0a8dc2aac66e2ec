// Stands in for the Realsil SDK's SetEqEntryIndexReq: makes an EQ entry the active one of a mode.
package com.realsil.sdk.bbpro.equalizer;

public final class SetEqEntryIndexReq {
    public final int type, mode, eqIndex;

    private SetEqEntryIndexReq(int type, int mode, int eqIndex) {
        this.type = type;
        this.mode = mode;
        this.eqIndex = eqIndex;
    }

    public static final class Builder {
        private final int type, mode, eqIndex;

        public Builder(int type, int mode, int eqIndex) {
            this.type = type;
            this.mode = mode;
            this.eqIndex = eqIndex;
        }

        public SetEqEntryIndexReq build() { return new SetEqEntryIndexReq(type, mode, eqIndex); }
    }
}
