// Stands in for the Qualcomm upgrade library's OpCodes (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.messages;

/** Names of the upgrade opcodes the app sends or handles. */
public final class OpCodes {
    private OpCodes() {
    }

    public static String getString(int opCode) {
        switch (opCode) {
            case 1: return "UPGRADE_START_REQ";
            case 2: return "UPGRADE_START_CFM";
            case 3: return "UPGRADE_DATA_BYTES_REQ";
            case 4: return "UPGRADE_DATA";
            case 7: return "UPGRADE_ABORT_REQ";
            case 8: return "UPGRADE_ABORT_CFM";
            case 11: return "UPGRADE_TRANSFER_COMPLETE_IND";
            case 12: return "UPGRADE_TRANSFER_COMPLETE_RES";
            case 14: return "UPGRADE_PROCEED_TO_COMMIT";
            case 15: return "UPGRADE_COMMIT_REQ";
            case 16: return "UPGRADE_COMMIT_CFM";
            case 17: return "UPGRADE_ERROR_IND";
            case 18: return "UPGRADE_COMPLETE_IND";
            case 19: return "UPGRADE_SYNC_REQ";
            case 20: return "UPGRADE_SYNC_CFM";
            case 21: return "UPGRADE_START_DATA_REQ";
            case 22: return "UPGRADE_IS_VALIDATION_DONE_REQ";
            case 23: return "UPGRADE_IS_VALIDATION_DONE_CFM";
            case 31: return "UPGRADE_ERROR_RES";
            case 32: return "UPGRADE_SILENT_COMMIT_SUPPORTED_REQ";
            case 33: return "UPGRADE_SILENT_COMMIT_SUPPORTED_CFM";
            case 34: return "UPGRADE_SILENT_COMMIT_CFM";
            default: return "UNKNOWN " + opCode;
        }
    }
}
