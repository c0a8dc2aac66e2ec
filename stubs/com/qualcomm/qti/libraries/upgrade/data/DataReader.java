// Stands in for the Qualcomm upgrade library's DataReader (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

import java.util.Arrays;

/** Cuts the requested part of the file into chunks of at most the max chunk size. */
public class DataReader {
    private static final int DEFAULT_CHUNK_SIZE = 251;
    private byte[] mData = new byte[0];
    private byte[] mDataID = new byte[0];
    private int mMaxChunkSize = DEFAULT_CHUNK_SIZE;
    private int mOffset;
    private int mRemaining;

    public void setData(byte[] data, byte[] id) {
        mData = data;
        mDataID = id;
        reset();
    }

    public byte[] getDataID() {
        return mDataID;
    }

    public void setMaxChunkSize(int size) {
        if (size > 0) {
            mMaxChunkSize = size;
        }
    }

    /** The device asks for length bytes from offset (bytes past the end of the file are dropped). */
    public void set(int length, int offset) {
        mOffset = Math.max(0, Math.min(offset, mData.length));
        mRemaining = Math.max(0, Math.min(length, mData.length - mOffset));
    }

    public boolean hasNext() {
        return mRemaining > 0;
    }

    public DataChunk readNext() {
        int size = Math.min(mMaxChunkSize, mRemaining);
        byte[] chunk = Arrays.copyOfRange(mData, mOffset, mOffset + size);
        mOffset += size;
        mRemaining -= size;
        return new DataChunk(chunk, mOffset >= mData.length, mData.length == 0 ? 100 : mOffset * 100.0 / mData.length);
    }

    /** Forgets the position; the file and its id stay. */
    public void reset() {
        mOffset = 0;
        mRemaining = 0;
    }
}
