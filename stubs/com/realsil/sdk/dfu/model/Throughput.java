// Stands in for the Realsil SDK's Throughput: bytes sent and time taken by a firmware update.
package com.realsil.sdk.dfu.model;

public final class Throughput {
    private final long bytes, millis;

    public Throughput(long bytes, long millis) {
        this.bytes = bytes;
        this.millis = millis;
    }

    public long getBytes() { return bytes; }
    public long getMillis() { return millis; }
    /** Bytes per second. */
    public long getSpeed() { return millis <= 0 ? bytes : bytes * 1000 / millis; }
}
