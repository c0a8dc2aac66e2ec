// Stands in for the Realsil SDK's SppDfuAdapter: the DFU adapter over the classic Bluetooth link (one per app).
package com.realsil.sdk.dfu.utils;

import android.content.Context;

public final class SppDfuAdapter extends DfuAdapter {
    private static SppDfuAdapter instance;

    private SppDfuAdapter() {
    }

    public static synchronized SppDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new SppDfuAdapter();
        return instance;
    }
}
