/*
 * Decodes a 15-byte little-endian payload holding maximum, left and right key and phone volumes
 * plus maximum, left and right hearing enhancement levels. builder reads the fields in a fixed
 * order and passes them to the value constructor. That constructor replaces sentinel values in the
 * per-channel fields with 0 but stores the three maximums as read. Instances can be passed through
 * a Parcel, where writeToParcel and the Parcel constructor must list the nine fields in the same
 * order.
 */
package com.realsil.sdk.bbpro.llapt;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Maximum, left and right key/phone volume levels together with the
 * hearing enhancement levels, parsed from a little-endian payload by {@link #builder(byte[])}.
 */
public final class LlAptVolumeHeInfo implements Parcelable {
    /**
     * Key volumes are one byte, so after masking only 0xFF reaches this limit; phone volumes and
     * hearing enhancement levels are two bytes, so only 0xFFFF reaches theirs.
     */
    public static final int INVALID_KEY_VOLUME = 0x0FF;
    public static final int INVALID_PHONE_VOLUME = 0x0FFFF;
    public static final int INVALID_HE_LEVEL = 0x0FFFF;

    /**
     * The trailing comments give each field's width in the payload; every field is stored as an
     * int so that the unsigned values fit.
     */
    public int maxKeyVolume; // byte
    public int maxPhoneVolume; // 2bytes
    public int leftChannelKeyVolume; // byte
    public int leftChannelPhoneVolume; // 2bytes
    public int rightChannelKeyVolume; // byte
    public int rightChannelPhoneVolume; // 2bytes
    public int maxHearingEnhancementLevel; // 2bytes
    public int leftHearingEnhancementLevel; // 2bytes
    public int rightHearingEnhancementLevel; // 2bytes


    public int getMaxKeyVolumeLevel() {
        return maxKeyVolume;
    }

    public int getMaxPhoneVolumeLevel() {
        return maxPhoneVolume;
    }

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

    public int getMaxHearingEnhancementLevel() {
        return maxHearingEnhancementLevel;
    }

    public int getLeftHearingEnhancementLevel() {
        return leftHearingEnhancementLevel;
    }

    public int getRightHearingEnhancementLevel() {
        return rightHearingEnhancementLevel;
    }

    public LlAptVolumeHeInfo(int maxKeyVolume, int maxPhoneVolume,
                             int leftChannelKeyVolume, int leftChannelPhoneVolume,
                             int rightChannelKeyVolume, int rightChannelPhoneVolume,
                             int maxHearingEnhancementLevel,
                             int leftHearingEnhancementLevel,
                             int rightHearingEnhancementLevel) {
        // The maximum key and phone volumes have no sentinel check, so a value of 0xFF or 0xFFFF
        // is kept as is.
        this.maxKeyVolume = maxKeyVolume;
        this.maxPhoneVolume = maxPhoneVolume;
        // Each per-channel field is checked against its own limit; for example, a left key volume
        // of 255 becomes 0 while 254 stays 254.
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
        // Like the volume maximums, the maximum hearing enhancement level is stored unchecked,
        // unlike the left and right levels below.
        this.maxHearingEnhancementLevel = maxHearingEnhancementLevel;
        if (leftHearingEnhancementLevel >= INVALID_HE_LEVEL) {
            this.leftHearingEnhancementLevel = 0;
        } else {
            this.leftHearingEnhancementLevel = leftHearingEnhancementLevel;
        }

        if (rightHearingEnhancementLevel >= INVALID_HE_LEVEL) {
            this.rightHearingEnhancementLevel = 0;
        } else {
            this.rightHearingEnhancementLevel = rightHearingEnhancementLevel;
        }
    }

    /**
     * Needs at least 15 bytes (1+2+1+2+1+2+2+2+2) and otherwise returns null; extra bytes are
     * ignored, and a null array throws NullPointerException at the length check.
     */
    public static LlAptVolumeHeInfo builder(byte[] value) {
        if (value.length < 15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The reading order fixes the layout: byte 0 is the max key volume, bytes 1-2 the max
        // phone volume, byte 3 the left key volume, bytes 4-5 the left phone volume, byte 6 the
        // right key volume and bytes 7-8 the right phone volume, followed by three 2-byte levels
        // at offsets 9, 11 and 13. For example, FF 34 12 at bytes 3-5 gives a left key volume of 0
        // after the sentinel check and a left phone volume of 0x1234 (4660).
        int maxKeyVolume = buffer.get() & 0xFF; // 1bytes
        int maxPhoneVolume = buffer.getShort() & 0xFFFF; // 2bytes
        int leftChannelKeyVolume = buffer.get() & 0xFF; // 1bytes
        int leftChannelPhoneVolume = buffer.getShort() & 0xFFFF; // 2bytes
        int rightChannelKeyVolume = buffer.get() & 0xFF; // 1bytes
        int rightChannelPhoneVolume = buffer.getShort() & 0xFFFF; // 2bytes
        int maxHearingEnhancementLevel = buffer.getShort() & 0xFFFF; // 2bytes
        int leftHearingEnhancementLevel = buffer.getShort() & 0xFFFF; // 2bytes
        int rightHearingEnhancementLevel = buffer.getShort() & 0xFFFF; // 2bytes

        return new LlAptVolumeHeInfo(maxKeyVolume, maxPhoneVolume,
                leftChannelKeyVolume, leftChannelPhoneVolume,
                rightChannelKeyVolume, rightChannelPhoneVolume,
                maxHearingEnhancementLevel,
                leftHearingEnhancementLevel,
                rightHearingEnhancementLevel);
    }

    @Override
    public String toString() {
        String text = "";
        // Each key volume is followed by its phone volume in parentheses, and the hearing
        // enhancement line is appended after a newline.
        text = String.format(Locale.US, "Volume: Max=%d(%d), L=%d(%d), R=%d(%d)",
                this.maxKeyVolume, this.maxPhoneVolume,
                this.leftChannelKeyVolume, this.leftChannelPhoneVolume,
                this.rightChannelKeyVolume, this.rightChannelPhoneVolume);

        text += String.format(Locale.US, "\nHE: Max=%d, L=%d, R=%d",
                this.maxHearingEnhancementLevel,
                this.leftHearingEnhancementLevel,
                this.rightHearingEnhancementLevel);
        return text;
    }

    // implement for Parcelable Start
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in the Parcel constructor, because a Parcel carries
        // values by position, not by field name.
        out.writeInt(maxKeyVolume);
        out.writeInt(maxPhoneVolume);
        out.writeInt(leftChannelKeyVolume);
        out.writeInt(leftChannelPhoneVolume);
        out.writeInt(rightChannelKeyVolume);
        out.writeInt(rightChannelPhoneVolume);
        out.writeInt(maxHearingEnhancementLevel);
        out.writeInt(leftHearingEnhancementLevel);
        out.writeInt(rightHearingEnhancementLevel);
    }

    public static final Parcelable.Creator<LlAptVolumeHeInfo> CREATOR
            = new Parcelable.Creator<LlAptVolumeHeInfo>() {
        @Override
        public LlAptVolumeHeInfo createFromParcel(Parcel in) {
            return new LlAptVolumeHeInfo(in);
        }

        @Override
        public LlAptVolumeHeInfo[] newArray(int size) {
            return new LlAptVolumeHeInfo[size];
        }
    };

    /**
     * Reads the nine ints back without the sentinel checks, keeping whatever writeToParcel stored.
     */
    public LlAptVolumeHeInfo(Parcel in) {
        maxKeyVolume = in.readInt();
        maxPhoneVolume = in.readInt();
        leftChannelKeyVolume = in.readInt();
        leftChannelPhoneVolume = in.readInt();
        rightChannelKeyVolume = in.readInt();
        rightChannelPhoneVolume = in.readInt();
        maxHearingEnhancementLevel = in.readInt();
        leftHearingEnhancementLevel = in.readInt();
        rightHearingEnhancementLevel = in.readInt();
    }
    // end
}
