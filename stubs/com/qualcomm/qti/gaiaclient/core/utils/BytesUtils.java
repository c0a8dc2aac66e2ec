// Stands in for the Qualcomm GAIA client library's BytesUtils (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BytesUtils {
    private BytesUtils() {
    }

    /** Big-endian unsigned 16-bit value at offset. */
    public static int getUINT16(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
    }

    /** The length bits of value starting at bit lsb. */
    public static int getValueFromBits(int value, int lsb, int length) {
        return (value >>> lsb) & ((1 << length) - 1);
    }

    public static byte[] getBytesFromUri(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static byte[] getMD5FromUri(Context context, Uri uri) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(getBytesFromUri(context, uri));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
