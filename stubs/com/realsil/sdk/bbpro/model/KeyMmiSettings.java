// Stands in for the Realsil SDK's KeyMmiSettings: one key mapping (bud 1 left / 2 right, scenario, click type, MMI code).
package com.realsil.sdk.bbpro.model;

public final class KeyMmiSettings {
    private final byte bud, scenario, clickType, mmiIndex;

    public KeyMmiSettings(byte bud, byte scenario, byte clickType, byte mmiIndex) {
        this.bud = bud;
        this.scenario = scenario;
        this.clickType = clickType;
        this.mmiIndex = mmiIndex;
    }

    public byte getBud() { return bud; }
    public byte getScenario() { return scenario; }
    public byte getClickType() { return clickType; }
    public byte getMmiIndex() { return mmiIndex; }

    @Override
    public String toString() {
        return "KeyMmiSettings{bud=" + bud + ", scenario=" + scenario + ", clickType=" + clickType + ", mmi=" + mmiIndex + "}";
    }
}
