/*
 * Decodes a 6-byte little-endian payload into left and right key and phone volumes. builder reads
 * the four fields and passes them to the value constructor, which sets a key volume of 0xFF or a
 * phone volume of 0xFFFF to 0. The Parcel methods write and read the same four ints in the same
 * order.
 */
package com.realsil.sdk.bbpro.llapt;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Key and phone volume levels of the left and right channels,
 * parsed from a little-endian payload by {@link #builder(byte[])}.
 */
public final class LlAptVolumeStatus implements Parcelable {
    /**
     * Because builder masks key volumes to 0..255 and phone volumes to 0..65535, only the top
     * value of each range reaches these limits.
     */
    public static final int INVALID_KEY_VOLUME = 0x0FF;
    public static final int INVALID_PHONE_VOLUME = 0x0FFFF;

    public int leftChannelKeyVolume; // byte
    public int leftChannelPhoneVolume; // 2bytes
    public int rightChannelKeyVolume; // byte
    public int rightChannelPhoneVolume; // 2bytes

    public int getLeftChannelKeyVolumeLevel() {
        return leftChannelKeyVolume;
    }

    public int getLeftChannelPhoneVolumeLevel() {
        return leftChannelPhoneVolume;
    }

    public int getRightChannelKeyVolumeLevel() {
        return rightChannelKeyVolume;
    }

    public int getRightChannelPhoneVolumeLevel() {
        return rightChannelPhoneVolume;
    }

    public LlAptVolumeStatus(int leftChannelKeyVolume, int leftChannelPhoneVolume,
                             int rightChannelKeyVolume, int rightChannelPhoneVolume) {
        // For example, a left key volume of 255 is stored as 0, while 200 is kept.
        if (leftChannelKeyVolume >= INVALID_KEY_VOLUME) {
            this.leftChannelKeyVolume = 0;
        } else {
            this.leftChannelKeyVolume = leftChannelKeyVolume;
        }

        if (leftChannelPhoneVolume >= INVALID_PHONE_VOLUME) {
            this.leftChannelPhoneVolume = 0;
        } else {
            this.leftChannelPhoneVolume = leftChannelPhoneVolume;
        }

        if (rightChannelKeyVolume >= INVALID_KEY_VOLUME) {
            this.rightChannelKeyVolume = 0;
        } else {
            this.rightChannelKeyVolume = rightChannelKeyVolume;
        }

        if (rightChannelPhoneVolume >= INVALID_PHONE_VOLUME) {
            this.rightChannelPhoneVolume = 0;
        } else {
            this.rightChannelPhoneVolume = rightChannelPhoneVolume;
        }
    }

    /**
     * Requires at least 6 bytes and otherwise returns null; bytes beyond the sixth are ignored,
     * and a null array throws NullPointerException here.
     */
    public static LlAptVolumeStatus builder(byte[] value) {
        if (value.length < 6) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The layout is grouped per channel: byte 0 is the left key volume, bytes 1-2 the left
        // phone volume, byte 3 the right key volume and bytes 4-5 the right phone volume. Bytes 0A
        // 2C 01 FF FF FF give left key 10, left phone 0x012C (300), right key 0 and right phone 0
        // once both sentinels are cleared.
        int leftChannelKeyVolume = buffer.get() & 0xFF; // 1bytes
        int leftChannelPhoneVolume = buffer.getShort() & 0xFFFF; // 2bytes
        int rightChannelKeyVolume = buffer.get() & 0xFF; // 1bytes
        int rightChannelPhoneVolume = buffer.getShort() & 0xFFFF; // 2bytes

        return new LlAptVolumeStatus(leftChannelKeyVolume, leftChannelPhoneVolume,
                rightChannelKeyVolume, rightChannelPhoneVolume);
    }


    @Override
    public String toString() {
        String text = "";
        // Prints each key volume followed by its phone volume in parentheses.
        text += String.format(Locale.US, "Volume: "
                        + " L=%d(%d), R=%d(%d)",
                this.leftChannelKeyVolume, this.leftChannelPhoneVolume,
                this.rightChannelKeyVolume, this.rightChannelPhoneVolume);
        return text;
    }

    // implement for Parcelable Start
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in the Parcel constructor.
        out.writeInt(leftChannelKeyVolume);
        out.writeInt(leftChannelPhoneVolume);
        out.writeInt(rightChannelKeyVolume);
        out.writeInt(rightChannelPhoneVolume);
    }

    public static final Parcelable.Creator<LlAptVolumeStatus> CREATOR
            = new Parcelable.Creator<LlAptVolumeStatus>() {
        @Override
        public LlAptVolumeStatus createFromParcel(Parcel in) {
            return new LlAptVolumeStatus(in);
        }

        @Override
        public LlAptVolumeStatus[] newArray(int size) {
            return new LlAptVolumeStatus[size];
        }
    };

    /**
     * Mirrors writeToParcel's order and, unlike the value constructor, applies no sentinel check.
     */
    public LlAptVolumeStatus(Parcel in) {
        leftChannelKeyVolume = in.readInt();
        leftChannelPhoneVolume = in.readInt();
        rightChannelKeyVolume = in.readInt();
        rightChannelPhoneVolume = in.readInt();
    }
    // end
}
