// Stands in for the Qualcomm upgrade library's EndType (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

public enum EndType {
    COMPLETE, ABORTED, SILENT_COMMIT, UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID
}
