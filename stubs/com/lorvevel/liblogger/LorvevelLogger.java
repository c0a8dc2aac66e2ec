// Stands in for the Lorvevel SDK's logger (com.lorvevel.liblogger, served by no registry): the members its callers use,
// written to android.util.Log.
package com.lorvevel.liblogger;

import android.util.Log;

import com.lorvevel.libutils.Converter;

public class LorvevelLogger {
    private static final LorvevelLogger INSTANCE = new LorvevelLogger();

    public static LorvevelLogger getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void d(String tag, byte[] data) {
        Log.d(tag, Converter.byte2HexStr(data));
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
