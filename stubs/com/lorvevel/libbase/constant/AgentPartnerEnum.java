// Stands in for the Lorvevel SDK's role enum (com.lorvevel.libbase, served by no registry). The id is the role number the
// callers use as an array index and as a role: 0 the agent (the bud linked to the phone), 1 its partner.
package com.lorvevel.libbase.constant;

public enum AgentPartnerEnum {
    AGENT((byte) 0), PARTNER((byte) 1);

    private final byte mId;

    AgentPartnerEnum(byte id) {
        mId = id;
    }

    public byte getId() {
        return mId;
    }
}
