// Stands in for the Realsil SDK's EqEntryIndex: the active EQ entry of a mode.
package com.realsil.sdk.bbpro.equalizer;

public final class EqEntryIndex {
    private final int mode, eqIndex;

    public EqEntryIndex(int mode, int eqIndex) {
        this.mode = mode;
        this.eqIndex = eqIndex;
    }

    public int getMode() { return mode; }
    public int getEqIndex() { return eqIndex; }
}
