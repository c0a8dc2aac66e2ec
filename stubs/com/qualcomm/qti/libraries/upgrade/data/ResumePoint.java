// Stands in for the Qualcomm upgrade library's ResumePoint (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

/** Upgrade steps, in order; the ordinal is the byte the device sends. */
public enum ResumePoint {
    START, PRE_VALIDATE, PRE_REBOOT, POST_REBOOT, COMMIT, POST_COMMIT;

    /** START for an unknown value. */
    public static ResumePoint valueOf(byte value) {
        return value >= 0 && value < values().length ? values()[value] : START;
    }
}
