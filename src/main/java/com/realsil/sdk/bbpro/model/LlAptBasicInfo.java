package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.utility.DataConverter;

/**
 * Basic Information of LLAPT: type, status, active group index, group number
 * and the scenario IDs that follow the first four bytes of the payload.
 */
public final class LlAptBasicInfo implements Parcelable {

    /**
     * Invalid Senario ID
     */
    public static final byte INVALID_SCENARIO = (byte) 0xFF;

    public byte type;
    public byte status;
    public int activeGroupIndex;
    public int groupNum;
    public byte[] groupSenario;//scenario IDs

    /**
     * Bytes 0..3 are type, status, active group index and group number, and every byte after them
     * is one scenario ID. Fewer than four bytes returns null.
     */
    public static LlAptBasicInfo builder(byte[] value) {
        if (value.length < 4) {
            return null;
        }
        byte type = value[0];
        byte status = value[1];
        // Masked so the index and count read as 0..255 instead of a negative byte value.
        int activeGroupIndex = (value[2] & 0xff);
        int groupNum = (value[3] & 0xff);
        byte[] groupSenario = null;
        // With exactly four bytes, groupSenario stays null rather than an empty array. groupNum is
        // not checked against this count.
        int length = value.length - 4;
        if (length > 0) {
            groupSenario = new byte[length];
            System.arraycopy(value, 4, groupSenario, 0, length);
        }

        return new LlAptBasicInfo(type, status,
                activeGroupIndex,
                groupNum,
                groupSenario);

    }

    public int getActiveGroupIndex() {
        return activeGroupIndex;
    }

    public int getGroupNum() {
        return groupNum;
    }

    /**
     * get the scenario id at the given index in {@link #groupSenario}
     *
     * @return the scenario id, or 0 if there are no scenarios or the index is out of range
     */
    public byte getSenario(int at) {
        // A stored ID of 0 and a missing or out-of-range index both return 0, not
        // INVALID_SCENARIO.
        if (groupSenario == null) {
            return 0;
        }
        if (at >= 0 && at < groupSenario.length) {
            return this.groupSenario[at];
        } else {
            return 0;
        }
    }

    /**
     * check the {@link #groupSenario} contains data or not
     *
     * @return true  = {@link #groupSenario} contains the scenario IDs
     * false = {@link #groupSenario} does not contain the scenario IDs
     */
    public boolean isSenarioSupported() {
        return (this.groupSenario != null && this.groupSenario.length > 0);
    }

    /**
     * get the status
     *
     * @return {@code byte} the status value
     */
    public byte getStatus() {
        return this.status;
    }

    /**
     * get the group senario byte[], which contains the scenario IDs
     *
     * @return byte[], the byte[] of the {@link #groupSenario}
     */
    public byte[] getGroupSenario() {
        // Returns the internal array, so changes made by the caller show in this object; the
        // result may be null.
        return this.groupSenario;
    }


    @Override
    public String toString() {
        String text = "";
        text += "type=" + type;
        text += ", status=" + status;
        text += ", activeGroupIndex=" + this.activeGroupIndex;
        text += ", groupNum=" + this.groupNum;
        text += ", groupSenario=" + DataConverter.bytes2Hex(this.groupSenario);
        return text;
    }
    // implement for Parcelable Start

    /**
     * {@inheritDoc}
     *
     * @return int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     * @param out The Parcel in which the object should be written.
     * @param i   Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeByte(type);
        out.writeByte(status);
        out.writeInt(activeGroupIndex);
        out.writeInt(groupNum);
        // A null array survives the parcel round trip as null, which createByteArray restores in
        // the constructor below.
        out.writeByteArray(groupSenario);
    }

    public static final Parcelable.Creator<LlAptBasicInfo> CREATOR
            = new Parcelable.Creator<LlAptBasicInfo>() {
        @Override
        public LlAptBasicInfo createFromParcel(Parcel in) {
            return new LlAptBasicInfo(in);
        }

        @Override
        public LlAptBasicInfo[] newArray(int size) {
            return new LlAptBasicInfo[size];
        }
    };

    private LlAptBasicInfo(Parcel in) {
        type = in.readByte();
        status = in.readByte();
        activeGroupIndex = in.readInt();
        groupNum = in.readInt();
        groupSenario = in.createByteArray();
    }

    /**
     * Stores the array reference as given, without copying.
     */
    public LlAptBasicInfo(byte type, byte status, int activeGroupIndex, int groupNum, byte[] groupSenario) {
        this.type = type;
        this.status = status;
        this.activeGroupIndex = activeGroupIndex;
        this.groupNum = groupNum;
        this.groupSenario = groupSenario;
    }
    // end

}
