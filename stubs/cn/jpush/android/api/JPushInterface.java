// Stands in for JPush's JPushInterface (push service SDK, not served by any registry): it records
// whether push was turned on for this process and logs it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    static boolean debug;
    static boolean started;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        started = true;
        if (debug) Log.d("JPush", "push started for " + context.getPackageName());
    }
}
