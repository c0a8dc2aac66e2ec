/*
 * Builds outgoing command frames and splits incoming ones. An outgoing packet takes a command id
 * and an optional payload. buildBytes writes a 12-byte header: fixed lead bytes, a little-endian
 * 16-bit command id, two fixed bytes and a little-endian 32-bit total length, followed by the
 * payload. The byte-array constructors instead parse a received frame into a LorvevelDataBean that
 * is read through getBean.
 */
package com.dallelor.smartwear.bluetooth.lorvevel;

import com.dallelor.smartwear.utils.DigitalTrans;

class LorvevelPacket {
    private int magic = 0xef; // 1 byte
    private int ver = 1; // 1 byte
    private int rev = 0; // 1 byte
    private int seq = 0xff; // 1 byte
    private int cmdid; // 2 bytes
    private int state; // 1 byte
    private int length; // 4 bytes
    private byte[] payload; // X bytes
    private int checksum = 0x0462;

    private LorvevelDataBean bean;

    /**
     * With no payload, an empty array is used rather than null, so buildBytes can read
     * payload.length.
     */
    public LorvevelPacket(int cmdid) {
        this.cmdid = cmdid;
        this.payload = new byte[]{};
    }

    public LorvevelPacket(int cmdid, byte[] payload) {
        this.cmdid = cmdid;
        this.payload = payload;
    }

    /**
     * The command id comes from bytes 4 and 5 swapped to high byte first; for example, 0x01 at
     * byte 4 and 0x0A at byte 5 are passed on as {0x0A, 0x01}. The state is byte 12 and the
     * payload is everything from byte 13 on. An exception, such as for an array of 12 bytes or
     * fewer, is printed and leaves bean null.
     */
    public LorvevelPacket(byte[] result) {
        LorvevelDataBean bean = new LorvevelDataBean();
        try {
            byte[] cmdIdBytes = new byte[]{result[5], result[4]};
            String cmdId = DigitalTrans.bytesToHexString(cmdIdBytes);
            bean.cmdID = cmdId;
            bean.state = result[12];
            byte[] tempBytes = new byte[result.length - 13];
            System.arraycopy(result, 13, tempBytes, 0, tempBytes.length);
            bean.payload = tempBytes;
            this.bean = bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the whole array as the payload and takes the state from byte 6; isPluginPacket only
     * selects this overload and is not read.
     */
    public LorvevelPacket(byte[] result, boolean isPluginPacket) {
        this.payload = result;
        LorvevelDataBean bean = new LorvevelDataBean();
        bean.state = result[6];
        this.bean = bean;
    }

    public byte[] buildBytes() {
        byte[] headBytes = new byte[12];
        // The total length counts the 12 header bytes; for example, a 4-byte payload gives 16,
        // written as 0x10, 0x00, 0x00, 0x00 in bytes 8 to 11.
        length = 12 + payload.length;
        headBytes[0] = (byte) magic;
        headBytes[1] = (byte) ver;
        headBytes[2] = (byte) rev;
        headBytes[3] = (byte) seq;
        //高低字节位转换
        headBytes[4] = (byte) (cmdid & 0xff);
        headBytes[5] = (byte) (cmdid >> 8 & 0xff);
        headBytes[6] = 0x11;
        headBytes[7] = 0x22;
        headBytes[8] = (byte) (length & 0xff);
        headBytes[9] = (byte) (length >> 8 & 0xff);
        headBytes[10] = (byte) (length >> 16 & 0xff);
        headBytes[11] = (byte) (length >> 24 & 0xff);

        byte[] bytes = new byte[length];
        //头部数组
        System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
        //负载数据
        if (payload.length > 0) {
            System.arraycopy(payload, 0, bytes, headBytes.length, payload.length);
        }
        return bytes;
    }

    public LorvevelDataBean getBean() {
        return bean;
    }

    public void setBean(LorvevelDataBean bean) {
        this.bean = bean;
    }

    public byte[] getPayload() {
        return payload;
    }
}
