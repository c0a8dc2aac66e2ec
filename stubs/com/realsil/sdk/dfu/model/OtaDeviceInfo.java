// Stands in for the Realsil SDK's OtaDeviceInfo: what a DFU adapter read from the connected earbuds.
package com.realsil.sdk.dfu.model;

public final class OtaDeviceInfo {
    private final int protocolType;
    private final AppUiParameterVersion appUiParameterVersion;

    public OtaDeviceInfo(int protocolType, String version) {
        this.protocolType = protocolType;
        appUiParameterVersion = new AppUiParameterVersion(version);
    }

    public int getProtocolType() { return protocolType; }
    public AppUiParameterVersion getAppUiParameterVersion() { return appUiParameterVersion; }
}
