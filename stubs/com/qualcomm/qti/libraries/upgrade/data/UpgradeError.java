// Stands in for the Qualcomm upgrade library's UpgradeError (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

public class UpgradeError {
    private final int mError;
    private final int mReturnCode;

    public UpgradeError(int error, int returnCode) {
        mError = error;
        mReturnCode = returnCode;
    }
}
