// Stands in for the Qualcomm upgrade library's ConfirmationType (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

public enum ConfirmationType {
    TRANSFER_COMPLETE, COMMIT, IN_PROGRESS, WARNING_FILE_IS_DIFFERENT, BATTERY_LOW_ON_DEVICE
}
