package com.dallelor.eqlibrary.qcgaialibrary.packets;

import com.dallelor.eqlibrary.qcgaialibrary.GaiaException;

import java.util.Arrays;

/**
 * A GAIA frame as sent over RFCOMM: FF, version, flags, length (1 byte, or 2 with flag 0x02),
 * vendor (2), command (2), payload. Version 1 frames (v2 commands) carry vendor 0x000A and an
 * acknowledgement is the command with bit 0x8000 and the status as first payload byte. Version 3
 * and up (v3 commands) carry vendor 0x001D and the command is feature << 9 | type << 7 | id, type
 * 0 command, 1 notification, 2 response, 3 error (status as first payload byte).
 */
public class GaiaPacket {
    public static final int SOF = 0xFF;
    public static final int FLAG_LONG_LENGTH = 0x02;
    public static final int ACK_MASK = 0x8000;
    public static final int VENDOR_V2 = 0x000A;
    public static final int VENDOR_V3 = 0x001D;
    public static final int TYPE_NOTIFICATION = 1, TYPE_RESPONSE = 2, TYPE_ERROR = 3;

    private final int mVersion;
    private final int mVendor;
    private final int mCommand;
    private final byte[] mPayload;

    public GaiaPacket(int version, int command, byte[] payload) {
        mVersion = version;
        mVendor = version >= 3 ? VENDOR_V3 : VENDOR_V2;
        mCommand = command & 0xFFFF;
        mPayload = payload == null ? new byte[0] : payload;
    }

    /** Reads a whole frame. */
    public GaiaPacket(byte[] frame) throws GaiaException {
        if (frame == null || frame.length < 8 || (frame[0] & 0xFF) != SOF) {
            throw new GaiaException("Not a GAIA frame");
        }
        boolean longLength = (frame[2] & FLAG_LONG_LENGTH) != 0;
        int header = longLength ? 9 : 8;
        int length = longLength ? ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF) : frame[3] & 0xFF;
        if (frame.length < header + length) {
            throw new GaiaException("GAIA frame too short");
        }
        mVersion = frame[1] & 0xFF;
        mVendor = ((frame[header - 4] & 0xFF) << 8) | (frame[header - 3] & 0xFF);
        mCommand = ((frame[header - 2] & 0xFF) << 8) | (frame[header - 1] & 0xFF);
        mPayload = Arrays.copyOfRange(frame, header, header + length);
    }

    public int getVersion() {
        return mVersion;
    }

    public int getVendor() {
        return mVendor;
    }

    public boolean isV3() {
        return mVersion >= 3;
    }

    /** v3: the whole command, type bits included; v2: the command without the acknowledgement bit. */
    public int getCommand() {
        return isV3() ? mCommand : mCommand & ~ACK_MASK;
    }

    /** The v3 type bits (0 for a v2 frame). */
    public int getType() {
        return isV3() ? (mCommand >> 7) & 0x03 : 0;
    }

    public boolean isAcknowledgement() {
        return isV3() ? getType() >= TYPE_RESPONSE : (mCommand & ACK_MASK) != 0;
    }

    /** v2: [status, data...] for an acknowledgement; v3: the data. */
    public byte[] getPayload() {
        return mPayload;
    }

    /** 0 for success; the first payload byte of a v2 acknowledgement or v3 error. */
    public int getStatus() {
        boolean hasStatus = isV3() ? getType() == TYPE_ERROR : isAcknowledgement();
        return hasStatus && mPayload.length > 0 ? mPayload[0] & 0xFF : 0;
    }

    /** The event id of an event notification: its first payload byte. */
    public int getEvent() {
        return mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    public byte[] getBytes() throws GaiaException {
        if (mPayload.length > 0xFFFF) {
            throw new GaiaException("GAIA payload too long: " + mPayload.length);
        }
        boolean longLength = mPayload.length > 0xFF;
        int header = longLength ? 9 : 8;
        byte[] frame = new byte[header + mPayload.length];
        frame[0] = (byte) SOF;
        frame[1] = (byte) mVersion;
        frame[2] = (byte) (longLength ? FLAG_LONG_LENGTH : 0);
        if (longLength) {
            frame[3] = (byte) (mPayload.length >> 8);
        }
        frame[header - 5] = (byte) mPayload.length;
        frame[header - 4] = (byte) (mVendor >> 8);
        frame[header - 3] = (byte) mVendor;
        frame[header - 2] = (byte) (mCommand >> 8);
        frame[header - 1] = (byte) mCommand;
        System.arraycopy(mPayload, 0, frame, header, mPayload.length);
        return frame;
    }
}
