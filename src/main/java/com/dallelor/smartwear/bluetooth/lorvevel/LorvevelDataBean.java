package com.dallelor.smartwear.bluetooth.lorvevel;

/**
 * A parsed reply: the command id as hex text (high byte first), the status byte (0 = done) and the data after it.
 */
public class LorvevelDataBean {
    public String cmdID;
    public int state;
    public byte[] payload;
}
