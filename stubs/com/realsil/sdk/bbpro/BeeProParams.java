// Stands in for the Realsil SDK's BeeProParams: how BeeProManager works with the earbuds.
package com.realsil.sdk.bbpro;

public final class BeeProParams {
    public final boolean autoConnectOnStart, syncDataWhenConnected, connectA2dp, listenHfp,
            functionModuleEnabled, otaModuleEnabled, ttsModuleEnabled, eqModuleEnabled;

    private BeeProParams(Builder b) {
        autoConnectOnStart = b.autoConnectOnStart;
        syncDataWhenConnected = b.syncDataWhenConnected;
        connectA2dp = b.connectA2dp;
        listenHfp = b.listenHfp;
        functionModuleEnabled = b.functionModuleEnabled;
        otaModuleEnabled = b.otaModuleEnabled;
        ttsModuleEnabled = b.ttsModuleEnabled;
        eqModuleEnabled = b.eqModuleEnabled;
    }

    public static final class Builder {
        private boolean autoConnectOnStart, syncDataWhenConnected = true, connectA2dp, listenHfp,
                functionModuleEnabled = true, otaModuleEnabled = true, ttsModuleEnabled = true, eqModuleEnabled = true;

        public Builder autoConnectOnStart(boolean v) { autoConnectOnStart = v; return this; }
        public Builder syncDataWhenConnected(boolean v) { syncDataWhenConnected = v; return this; }
        public Builder connectA2dp(boolean v) { connectA2dp = v; return this; }
        public Builder listenHfp(boolean v) { listenHfp = v; return this; }
        public Builder functionModuleEnabled(boolean v) { functionModuleEnabled = v; return this; }
        public Builder otaModuleEnabled(boolean v) { otaModuleEnabled = v; return this; }
        public Builder ttsModuleEnabled(boolean v) { ttsModuleEnabled = v; return this; }
        public Builder eqModuleEnabled(boolean v) { eqModuleEnabled = v; return this; }
        public BeeProParams build() { return new BeeProParams(this); }
    }
}
