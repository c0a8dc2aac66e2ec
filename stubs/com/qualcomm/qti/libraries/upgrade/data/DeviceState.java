// Stands in for the Qualcomm upgrade library's DeviceState (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

/** What is known of the device during an upgrade. */
public class DeviceState {
    private boolean mIsTransportConnected;
    private byte mProtocolVersion;
    private ResumePoint mResumePoint = ResumePoint.START;
    private boolean mSilentCommitSupport;

    public boolean isTransportConnected() {
        return mIsTransportConnected;
    }

    /** Sets it to update when it is expected. */
    public boolean setIsTransportConnected(boolean expected, boolean update) {
        if (mIsTransportConnected != expected) {
            return false;
        }
        mIsTransportConnected = update;
        return true;
    }

    public byte getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(byte version) {
        mProtocolVersion = version;
    }

    public ResumePoint getResumePoint() {
        return mResumePoint;
    }

    public void setResumePoint(ResumePoint point) {
        mResumePoint = point;
    }

    public void setSilentCommitSupport(boolean supported) {
        mSilentCommitSupport = supported;
    }
}
