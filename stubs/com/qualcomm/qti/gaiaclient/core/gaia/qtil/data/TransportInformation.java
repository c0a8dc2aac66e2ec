// Stands in for the Qualcomm GAIA client library's TransportInformation (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data;

/** A transport parameter as sent and received: key byte, then the value as 4 bytes big-endian. */
public class TransportInformation {
    private final ProtocolInfo mInfo;
    private final long mValue;

    public TransportInformation(ProtocolInfo info, long value) {
        mInfo = info;
        mValue = value;
    }

    /** Reads [key, value (0 to 4 bytes, big-endian)]. */
    public TransportInformation(byte[] bytes) {
        mInfo = bytes.length > 0 ? ProtocolInfo.valueOf(bytes[0] & 0xFF) : null;
        long value = 0;
        for (int i = 1; i < bytes.length && i <= 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        mValue = value;
    }

    public byte[] getBytes() {
        return new byte[]{(byte) mInfo.getValue(), (byte) (mValue >> 24), (byte) (mValue >> 16), (byte) (mValue >> 8), (byte) mValue};
    }

    public ProtocolInfo getInfo() {
        return mInfo;
    }

    public long getValue() {
        return mValue;
    }
}
