// Stands in for the Realsil SDK's RtkCore: holds the context and configuration, and logs as configured.
package com.realsil.sdk.core;

import android.content.Context;
import android.util.Log;

public final class RtkCore {
    private static Context context;
    private static RtkConfigure configure;

    public static void initialize(Context ctx, RtkConfigure cfg) {
        context = ctx.getApplicationContext();
        configure = cfg;
    }

    /** Logs msg under the configured tag when logging is on. */
    public static void log(String msg) {
        if (configure != null && configure.printLog) Log.d(configure.logTag, msg);
    }
}
