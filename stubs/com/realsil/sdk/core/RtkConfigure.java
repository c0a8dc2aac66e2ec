// Stands in for the Realsil SDK's RtkConfigure: the logging set-up handed to RtkCore.
package com.realsil.sdk.core;

public final class RtkConfigure {
    public final boolean debugEnabled, printLog;
    public final int globalLogLevel;
    public final String logTag;

    private RtkConfigure(Builder b) {
        debugEnabled = b.debugEnabled;
        printLog = b.printLog;
        globalLogLevel = b.globalLogLevel;
        logTag = b.logTag;
    }

    public static final class Builder {
        private boolean debugEnabled, printLog;
        private int globalLogLevel;
        private String logTag = "Rtk";

        public Builder debugEnabled(boolean v) { debugEnabled = v; return this; }
        public Builder printLog(boolean v) { printLog = v; return this; }
        public Builder globalLogLevel(int v) { globalLogLevel = v; return this; }
        public Builder logTag(String v) { logTag = v; return this; }
        public RtkConfigure build() { return new RtkConfigure(this); }
    }
}
