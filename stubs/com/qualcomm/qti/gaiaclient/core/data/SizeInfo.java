// Stands in for the Qualcomm GAIA client library's SizeInfo (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.data;

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.ProtocolInfo;

/** The payload size a packet size parameter gives. */
public enum SizeInfo {
    MAX_TX_PAYLOAD, OPTIMUM_TX_PAYLOAD, MAX_RX_PAYLOAD, OPTIMUM_RX_PAYLOAD;

    /** null for a parameter that is not a packet size. */
    public static SizeInfo valueOf(ProtocolInfo info) {
        switch (info) {
            case MAX_TX_PACKET_SIZE: return MAX_TX_PAYLOAD;
            case OPTIMUM_TX_PACKET_SIZE: return OPTIMUM_TX_PAYLOAD;
            case MAX_RX_PACKET_SIZE: return MAX_RX_PAYLOAD;
            case OPTIMUM_RX_PACKET_SIZE: return OPTIMUM_RX_PAYLOAD;
            default: return null;
        }
    }
}
