/*
 * Formats an int as hexadecimal text with an "0x" prefix.
 */
package com.dallelor.eqlibrary;

public final class Utils {
    private Utils() {
    }

    /** e.g. 129 gives "0x81". */
    public static String getIntToHexadecimal(int value) {
        return String.format("0x%02X", value);
    }
}
