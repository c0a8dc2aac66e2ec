/*
 * Represents one frame in two ways. The int constructors hold a command ID and payload for
 * buildBytes to serialise into an 8-byte header plus payload. The byte-array constructors turn a
 * received frame into a T7PDataBean. A packet parsed by the single-argument constructor keeps no
 * payload of its own; its data lives only in the bean.
 */
package com.dallelor.smartwear.bluetooth.t7p;

import com.dallelor.smartwear.utils.DigitalTrans;

class T7PGaiaPacket {
    private int sof = 0xFF;
    private int ver = 0x03;
    private int rev = 0;
    private int length;
    private int vendorid = 0x1D;
    private int cmdid;

    public T7PGaiaPacket(int cmdid, byte[] payload) {
        this.cmdid = cmdid;
        this.payload = payload;
    }

    private byte[] payload;
    private T7PDataBean bean;
    private int state;

    public T7PGaiaPacket(int cmdid) {
        this.cmdid = cmdid;
        this.payload = new byte[0];
    }

    /**
     * Bytes 6 and 7 become the hex command ID in the order they arrive, and everything from byte 8
     * on becomes the bean payload, so an exactly 8-byte frame gives an empty payload. With fewer
     * than 8 bytes the index or array size fails, the exception is printed and bean stays null.
     */
    public T7PGaiaPacket(byte[] response) {
        T7PDataBean dataBean = new T7PDataBean();
        try {
            byte[] cmdIdBytes = new byte[]{response[6], response[7]};

            dataBean.cmdID = DigitalTrans.bytesToHexString(cmdIdBytes);
            byte[] data = new byte[response.length - 8];
            System.arraycopy(response, 8, data, 0, data.length);
            dataBean.payload = data;
            bean = dataBean;
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    public T7PGaiaPacket(byte[] response, boolean responseFlag) {
        payload = response;
        bean = new T7PDataBean();
    }

    /**
     * Byte 3 gets only the low 8 bits of the payload length. The command ID goes low byte first:
     * 0x5D00 is written as 0x00 at byte 6 and 0x5D at byte 7.
     */
    public byte[] buildBytes() {

        byte[] bytes = new byte[8];

        length = 8 + payload.length;
        bytes[0] = (byte) sof;
        bytes[1] = (byte) ver;
        bytes[2] = (byte) rev;
        bytes[3] = (byte) payload.length;
        bytes[4] = (byte) 0;
        bytes[5] = (byte) vendorid;
        bytes[6] = (byte) (cmdid & 0x00FF);
        bytes[7] = (byte) ((cmdid >> 8) & 0x00FF);

        final byte[] requestPacket = new byte[8 + payload.length];
        System.arraycopy(bytes, 0, requestPacket, 0, bytes.length);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, requestPacket, bytes.length, payload.length);
        }
        return requestPacket;
    }



    public T7PDataBean getBean() {
        return bean;
    }

    public void setBean(T7PDataBean bean) {
        this.bean = bean;
    }

    public byte[] getPayload() {
        return payload;
    }
}
