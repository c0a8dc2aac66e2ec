// Stands in for the Qualcomm upgrade library's ConfirmationOptions (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

/** Answers to a confirmation; the value is the byte sent to the device. */
public enum ConfirmationOptions {
    CONFIRM(0), ABORT(1), INTERACTIVE_COMMIT(0), SILENT_COMMIT(2);

    private final int mValue;

    ConfirmationOptions(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
