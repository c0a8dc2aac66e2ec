// Stands in for the Realsil SDK's ConnectParams: which earbuds a DFU adapter connects to.
package com.realsil.sdk.dfu.utils;

public final class ConnectParams {
    public final String address;
    public final int reconnectTimes;

    private ConnectParams(Builder b) {
        address = b.address;
        reconnectTimes = b.reconnectTimes;
    }

    public static final class Builder {
        private String address;
        private int reconnectTimes;

        public Builder address(String address) { this.address = address; return this; }
        public Builder reconnectTimes(int times) { reconnectTimes = times; return this; }
        public ConnectParams build() { return new ConnectParams(this); }
    }
}
