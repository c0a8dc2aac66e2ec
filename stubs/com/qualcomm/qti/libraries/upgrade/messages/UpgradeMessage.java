// Stands in for the Qualcomm upgrade library's UpgradeMessage (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.messages;

import com.qualcomm.qti.libraries.upgrade.data.UpgradeException;

import java.util.Arrays;

/** An upgrade message: opcode (1 byte), content length (2 bytes, big-endian), content. */
public class UpgradeMessage {
    private static final int HEADER = 3;
    private final int mOpCode;
    private final byte[] mContent;

    public UpgradeMessage(int opCode) {
        this(opCode, new byte[0]);
    }

    public UpgradeMessage(int opCode, byte[] content) {
        mOpCode = opCode;
        mContent = content == null ? new byte[0] : content;
    }

    public UpgradeMessage(byte[] bytes) throws UpgradeException {
        if (bytes == null || bytes.length < HEADER) {
            throw new UpgradeException("Upgrade message too short");
        }
        int length = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        if (bytes.length < HEADER + length) {
            throw new UpgradeException("Upgrade message shorter than its length " + length);
        }
        mOpCode = bytes[0] & 0xFF;
        mContent = Arrays.copyOfRange(bytes, HEADER, HEADER + length);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER + mContent.length];
        bytes[0] = (byte) mOpCode;
        bytes[1] = (byte) (mContent.length >> 8);
        bytes[2] = (byte) mContent.length;
        System.arraycopy(mContent, 0, bytes, HEADER, mContent.length);
        return bytes;
    }

    public int getOpCode() {
        return mOpCode;
    }

    public byte[] getContent() {
        return mContent;
    }
}
