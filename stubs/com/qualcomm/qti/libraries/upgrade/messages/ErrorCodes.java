// Stands in for the Qualcomm upgrade library's ErrorCodes (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.messages;

/** The error code of an ERROR_IND carries its return code in its low byte. */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    public static int getReturnCode(int errorCode) {
        return errorCode & 0xFF;
    }
}
