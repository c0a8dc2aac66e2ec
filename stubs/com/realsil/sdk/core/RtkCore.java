// Stands in for the Realsil SDK's RtkCore: holds the context and the configuration.
package com.realsil.sdk.core;

import android.content.Context;

public final class RtkCore {
    private static Context context;
    private static RtkConfigure configure;

    public static void initialize(Context ctx, RtkConfigure cfg) {
        context = ctx.getApplicationContext();
        configure = cfg;
    }
}
