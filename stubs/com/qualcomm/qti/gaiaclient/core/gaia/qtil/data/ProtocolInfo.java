// Stands in for the Qualcomm GAIA client library's ProtocolInfo (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data;

/** Transport parameters; the value is the key byte sent to the device. */
public enum ProtocolInfo {
    PROTOCOL_VERSION(1), TX_FLOW_CONTROL(2), RX_FLOW_CONTROL(3), MAX_TX_PACKET_SIZE(4),
    OPTIMUM_TX_PACKET_SIZE(5), MAX_RX_PACKET_SIZE(6), OPTIMUM_RX_PACKET_SIZE(7);

    private final int mValue;

    ProtocolInfo(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static ProtocolInfo valueOf(int value) {
        for (ProtocolInfo info : values()) {
            if (info.mValue == value) {
                return info;
            }
        }
        return null;
    }
}
