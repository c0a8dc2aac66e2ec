// Stands in for the Realsil SDK's DataConverter: byte array to hex text.
package com.realsil.sdk.core.utility;

public final class DataConverter {
    /** "null" for null, else two upper-case hex digits per byte. */
    public static String bytes2Hex(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
