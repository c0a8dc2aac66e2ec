// Stands in for the Lorvevel SDK's FOTA error texts (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.constant;

public class FotaErrorMsg {
    /** The error's name in words, e.g. "Image too large" for IMAGE_TOO_LARGE. */
    public static String findErrorMsg(FotaErrorEnum error) {
        String words = error.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
