// Stands in for the Realsil SDK's DfuConfig: how a firmware update runs.
package com.realsil.sdk.dfu.model;

public final class DfuConfig {
    private boolean automaticActiveEnabled = true, batteryCheckEnabled, breakpointResumeEnabled, versionCheckEnabled, icCheckEnabled;
    private int lowBatteryThreshold, fileIndicator = -1, channelType, maxPacketSize = 256, otaWorkMode, protocolType;
    private String address, filePath;

    public boolean getAutomaticActiveEnabled() { return automaticActiveEnabled; }
    public void setAutomaticActiveEnabled(boolean v) { automaticActiveEnabled = v; }
    public boolean getBatteryCheckEnabled() { return batteryCheckEnabled; }
    public void setBatteryCheckEnabled(boolean v) { batteryCheckEnabled = v; }
    public boolean getBreakpointResumeEnabled() { return breakpointResumeEnabled; }
    public void setBreakpointResumeEnabled(boolean v) { breakpointResumeEnabled = v; }
    public boolean getVersionCheckEnabled() { return versionCheckEnabled; }
    public void setVersionCheckEnabled(boolean v) { versionCheckEnabled = v; }
    public boolean getIcCheckEnabled() { return icCheckEnabled; }
    public void setIcCheckEnabled(boolean v) { icCheckEnabled = v; }
    public int getLowBatteryThreshold() { return lowBatteryThreshold; }
    public void setLowBatteryThreshold(int v) { lowBatteryThreshold = v; }
    public int getFileIndicator() { return fileIndicator; }
    public void setFileIndicator(int v) { fileIndicator = v; }
    public int getChannelType() { return channelType; }
    public void setChannelType(int v) { channelType = v; }
    public int getMaxPacketSize() { return maxPacketSize; }
    public void setMaxPacketSize(int v) { maxPacketSize = v; }
    public int getOtaWorkMode() { return otaWorkMode; }
    public void setOtaWorkMode(int v) { otaWorkMode = v; }
    public int getProtocolType() { return protocolType; }
    public void setProtocolType(int v) { protocolType = v; }
    public String getAddress() { return address; }
    public void setAddress(String v) { address = v; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String v) { filePath = v; }
}
