/*
 * Decodes a 4-byte little-endian payload into left and right hearing enhancement levels. builder
 * reads two unsigned 16-bit values and hands them to the value constructor, which turns the 0xFFFF
 * sentinel into 0. The object can also be passed through a Parcel, where the write and read order
 * must both stay left then right.
 */
package com.realsil.sdk.bbpro.llapt;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Hearing enhancement levels of the left and right channels,
 * parsed from a little-endian payload by {@link #builder(byte[])}.
 */
public final class LlAptHeStatus implements Parcelable {
    /**
     * Levels at or above this become 0; because builder masks each value to 0..65535, only 0xFFFF
     * itself reaches it.
     */
    public static final int INVALID_HE_LEVEL = 0x0FFFF;

    public int leftHearingEnhancementLevel;
    public int rightHearingEnhancementLevel;

    public int getLeftHearingEnhancementLevel() {
        return leftHearingEnhancementLevel;
    }

    public int getRightHearingEnhancementLevel() {
        return rightHearingEnhancementLevel;
    }

    public LlAptHeStatus(int leftHearingEnhancementLevel,
                         int rightHearingEnhancementLevel) {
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
     * Returns null when fewer than 4 bytes arrive and ignores anything past the fourth; for bytes
     * 05 00 FF FF it yields left 5 and right 0.
     */
    public static LlAptHeStatus builder(byte[] value) {
        if (value.length < 4) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The mask keeps a value such as 0x8000 positive (32768) instead of letting it sign-extend
        // to -32768.
        int leftHearingEnhancementLevel = buffer.getShort() & 0xFFFF; // 2bytes
        int rightHearingEnhancementLevel = buffer.getShort() & 0xFFFF; // 2bytes

        return new LlAptHeStatus(leftHearingEnhancementLevel, rightHearingEnhancementLevel);
    }


    @Override
    public String toString() {
        String text = "";
        text += String.format(Locale.US, "\nHE:L=%d, R=%d",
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
        out.writeInt(leftHearingEnhancementLevel);
        out.writeInt(rightHearingEnhancementLevel);
    }

    public static final Parcelable.Creator<LlAptHeStatus> CREATOR
            = new Parcelable.Creator<LlAptHeStatus>() {
        @Override
        public LlAptHeStatus createFromParcel(Parcel in) {
            return new LlAptHeStatus(in);
        }

        @Override
        public LlAptHeStatus[] newArray(int size) {
            return new LlAptHeStatus[size];
        }
    };

    /**
     * Restores the fields in the order writeToParcel wrote them and skips the sentinel check, so
     * the stored values pass through unchanged.
     */
    public LlAptHeStatus(Parcel in) {
        leftHearingEnhancementLevel = in.readInt();
        rightHearingEnhancementLevel = in.readInt();
    }
    // end
}
