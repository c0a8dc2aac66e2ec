// Stands in for the Qualcomm VM upgrade library's ReturnCodes (not served by any registry).
package vmupgrade.codes;

/** Messages for the device's upgrade return codes. */
public final class ReturnCodes {
    private ReturnCodes() {
    }

    public static String getReturnCodesMessage(int returnCode) {
        switch (returnCode) {
            case 0: return "Success";
            case 33: return "Battery too low";
            case 129: return "File is different from the one being upgraded";
            default: return "Upgrade error " + returnCode;
        }
    }
}
