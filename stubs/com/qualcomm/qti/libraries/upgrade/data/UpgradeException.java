// Stands in for the Qualcomm upgrade library's UpgradeException (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

/** An upgrade message that cannot be read. */
public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }
}
