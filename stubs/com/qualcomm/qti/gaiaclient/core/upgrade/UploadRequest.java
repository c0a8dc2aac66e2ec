// Stands in for the Qualcomm GAIA client library's UploadRequest (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.upgrade;

import com.qualcomm.qti.libraries.upgrade.messages.UpgradeMessageListener;

/** An upgrade message waiting to be sent, with who to tell when it is. */
public class UploadRequest {
    private final byte[] mData;
    private final UpgradeMessageListener mListener;

    public UploadRequest(byte[] data, boolean isTransferAcknowledged, boolean isFlushed, UpgradeMessageListener listener) {
        mData = data;
        mListener = listener;
    }

    public byte[] getData() {
        return mData;
    }

    public UpgradeMessageListener getUpgradeMessageListener() {
        return mListener;
    }
}
