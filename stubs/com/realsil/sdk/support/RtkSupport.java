// Stands in for the Realsil SDK's RtkSupport: keeps the context and the debug switch it is set up with.
package com.realsil.sdk.support;

import android.content.Context;

public final class RtkSupport {
    private static Context context;
    private static boolean debug;

    public static void initialize(Context ctx, boolean debugEnabled) {
        context = ctx.getApplicationContext();
        debug = debugEnabled;
    }
}
