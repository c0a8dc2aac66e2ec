// Stands in for the Lorvevel SDK's NV entry (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.nvr;

public class NvrDescriptor {
    private final int mNvKey;
    private final byte[] mNvValue;

    NvrDescriptor(int nvKey, byte[] nvValue) {
        mNvKey = nvKey;
        mNvValue = nvValue;
    }

    public int getNvKey() {
        return mNvKey;
    }

    public byte[] getNvValue() {
        return mNvValue;
    }
}
