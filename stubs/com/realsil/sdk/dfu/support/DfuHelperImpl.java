// Stands in for the Realsil SDK's DfuHelperImpl: texts of the DFU adapter's process states and errors.
package com.realsil.sdk.dfu.support;

import android.content.Context;

import com.dallelor.smartwear.R;

public final class DfuHelperImpl {
    public static final int TYPE_CONNECT = 1, TYPE_PREPARE = 2, TYPE_PROCESS = 3;
    public static final int ERROR_NO_DEVICE = 1, ERROR_LOW_BATTERY = 2, ERROR_FILE_NOT_FOUND = 3,
            ERROR_INVALID_IMAGE = 4, ERROR_VERSION = 5, ERROR_ABORTED = 6;

    /** The text of a process state (see DfuAdapter). */
    public static int getStateResId(int state) {
        switch (state) {
            case 514: return R.string.rtk_dfu_state_prepare;
            case 521: return R.string.rtk_dfu_state_send;
            case 523: return R.string.rtk_dfu_state_activate;
            case 258: return R.string.rtk_dfu_state_complete;
            default: return R.string.rtk_dfu_state_unknown;
        }
    }

    public static String parseError(Context context, int type, int code) {
        switch (code) {
            case ERROR_NO_DEVICE: return context.getString(R.string.rtk_dfu_error_no_device);
            case ERROR_LOW_BATTERY: return context.getString(R.string.rtk_dfu_error_low_battery);
            case ERROR_FILE_NOT_FOUND: return context.getString(R.string.rtk_dfu_error_file);
            case ERROR_INVALID_IMAGE: return context.getString(R.string.rtk_dfu_error_image);
            case ERROR_VERSION: return context.getString(R.string.rtk_dfu_error_version);
            case ERROR_ABORTED: return context.getString(R.string.rtk_dfu_error_aborted);
            default: return context.getString(R.string.rtk_dfu_error_unknown, type, code);
        }
    }
}
