// Stands in for the Realsil SDK's RtkDfu: the DFU module set-up (context and debug switch).
package com.realsil.sdk.dfu;

import android.content.Context;

public final class RtkDfu {
    private static Context context;
    private static boolean debug;

    public static void initialize(Context ctx, boolean debugEnabled) {
        context = ctx.getApplicationContext();
        debug = debugEnabled;
    }
}
