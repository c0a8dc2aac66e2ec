// Stands in for the Qualcomm GAIA client library's V3Command (not served by any registry).
package com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets;

/** A GAIA v3 command: feature << 9 | type << 7 | id. */
public class V3Command {
    public enum Type { COMMAND, NOTIFICATION, RESPONSE, ERROR }

    private final int mCommand;

    public V3Command(int command) {
        mCommand = command;
    }

    public Type getType() {
        return Type.values()[(mCommand >> 7) & 0x03];
    }
}
