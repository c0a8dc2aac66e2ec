// Stands in for the Qualcomm upgrade library's Utils (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.utils;

public final class Utils {
    private Utils() {
    }

    /** length bytes (at most 4) from offset, big-endian, or little-endian when reverse. */
    public static int extractIntFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = reverse ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (source[index] & 0xFF);
        }
        return value;
    }

    public static short extractShortFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        return (short) extractIntFromByteArray(source, offset, Math.min(length, 2), reverse);
    }
}
