// Stands in for the Realsil SDK's OTA work-mode entry listed by the DFU adapter.
package com.realsil.sdk.dfu.model;

public final class OtaModeInfo {
    private final int workmode;

    public OtaModeInfo(int workmode) { this.workmode = workmode; }

    public int getWorkmode() { return workmode; }
}
