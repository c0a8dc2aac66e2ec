// Stands in for the Realsil SDK's RwsInfo: which buds are connected and their battery levels (0-100).
package com.realsil.sdk.bbpro.model;

public final class RwsInfo {
    private final boolean leftConnected, rightConnected;
    private final int leftBatteryValue, rightBatteryValue;

    public RwsInfo(boolean leftConnected, int leftBatteryValue, boolean rightConnected, int rightBatteryValue) {
        this.leftConnected = leftConnected;
        this.leftBatteryValue = leftBatteryValue;
        this.rightConnected = rightConnected;
        this.rightBatteryValue = rightBatteryValue;
    }

    public boolean getLeftConnected() { return leftConnected; }
    public boolean getRightConnected() { return rightConnected; }
    public int getLeftBatteryValue() { return leftBatteryValue; }
    public int getRightBatteryValue() { return rightBatteryValue; }

    @Override
    public String toString() {
        return "RwsInfo{L " + leftConnected + " " + leftBatteryValue + ", R " + rightConnected + " " + rightBatteryValue + "}";
    }
}
