// Stands in for the Qualcomm VM upgrade library's UpgradeError (not served by any registry).
package vmupgrade;

/** An upgrade error: 1 board not ready, 2 protocol, 3 device return code, 4 exception, 6 file. */
public class UpgradeError {
    private final int mError;
    private final int mReturnCode;

    public UpgradeError(int error, int returnCode) {
        mError = error;
        mReturnCode = returnCode;
    }

    public int getError() {
        return mError;
    }

    public int getReturnCode() {
        return mReturnCode;
    }
}
