// Stands in for the Qualcomm upgrade library's DataChunk (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

public class DataChunk {
    private final byte[] mData;
    private final boolean mIsEndOfData;
    private final double mProgress;

    public DataChunk(byte[] data, boolean isEndOfData, double progress) {
        mData = data;
        mIsEndOfData = isEndOfData;
        mProgress = progress;
    }

    public byte[] getData() {
        return mData;
    }

    /** True for the chunk that ends the file. */
    public boolean isEndOfData() {
        return mIsEndOfData;
    }

    /** Share of the file sent once this chunk is, 0 to 100. */
    public double getProgress() {
        return mProgress;
    }
}
