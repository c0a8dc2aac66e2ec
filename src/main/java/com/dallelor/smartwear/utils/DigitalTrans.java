package com.dallelor.smartwear.utils;

/**
 * Conversions between device payload bytes, hex strings, numbers and text.
 */
public class DigitalTrans {
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) return "";
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static int hexStringToInt(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /** Decodes a hex string, encodeType hex digits per character (2: one byte each). */
    public static String hexStringToString(String hex, int encodeType) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + encodeType <= hex.length(); i += encodeType) sb.append((char) Integer.parseInt(hex.substring(i, i + encodeType), 16));
        return sb.toString();
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes);
    }
}
