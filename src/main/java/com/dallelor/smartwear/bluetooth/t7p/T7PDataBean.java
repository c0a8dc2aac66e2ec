package com.dallelor.smartwear.bluetooth.t7p;

/** A T7P reply: its command id as hex text (bytes 6-7) and its payload. */
public class T7PDataBean {
    public String cmdID;
    public byte[] payload;
}
