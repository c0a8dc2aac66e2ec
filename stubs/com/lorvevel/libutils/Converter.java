// Stands in for the Lorvevel SDK's byte helpers (com.lorvevel.libutils, served by no registry): the members its callers
// use. Hex text is upper case, two digits a byte.
package com.lorvevel.libutils;

public class Converter {
    /** "0A 1B 2C": bytes in order, separated by spaces. */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(sb.length() > 0 ? " " : "").append(byte2HexStr(b));
        return sb.toString();
    }

    public static String byte2HexStr(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /** Bytes in reverse order with no spaces: a little-endian {0x11, 0x02} gives "0211". */
    public static String byte2HerStrReverse(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) sb.append(byte2HexStr(bytes[i]));
        return sb.toString();
    }

    public static int bytesToU16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /** Two hex digits a character; zero bytes (padding of fixed-size fields) are left out. */
    public static String hexStrToAsciiStr(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c != 0) sb.append((char) c);
        }
        return sb.toString();
    }
}
