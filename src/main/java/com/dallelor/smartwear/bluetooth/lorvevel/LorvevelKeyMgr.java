package com.dallelor.smartwear.bluetooth.lorvevel;

/**
 * Touch keys: set (selector 15, payload: six feature bytes) and get (selector 16, reply: the same six bytes). The key
 * screen lists the actions ANC, Siri, previous, next, volume up, volume down; FEATURES holds each one's byte.
 */
public class LorvevelKeyMgr extends LorvevelManager {
    public static final int SET_KEY = 15, GET_KEY = 16;
    private static final byte[] FEATURES = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelKeyMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    public void sendLorvevelRequest(int selector) {
        sendLorvevelRequest(selector, null);
    }

    public void sendLorvevelRequest(int selector, byte[] payload) {
        sendRequest(KEY, selector, payload);
    }

    /**
     * The feature byte of a list position.
     */
    public byte getFeature(int pos) {
        return FEATURES[pos];
    }

    /**
     * The list position of a feature byte, or -1 for one not in the list.
     */
    public int getPosition(byte feature) {
        for (int pos = 0; pos < FEATURES.length; pos++) {
            if (FEATURES[pos] == feature) {
                return pos;
            }
        }
        return -1;
    }

    @Override
    protected boolean sendLorvevelPacket(byte[] packet) {
        return listener.sendLorvevelData(packet);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket packet) {
        handleCallBack(packet);
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket packet) {
        handleCallBack(packet);
    }

    private void handleCallBack(LorvevelPacket packet) {
        LorvevelDataBean bean = packet.getBean();
        switch (selectorOf(packet, KEY)) {
            case GET_KEY:
                callbackListener.keyGetLorvevel(bean.payload, bean.state);
                break;
            case SET_KEY:
                callbackListener.keySetLorvevel(bean.state);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] data);
    }

    public interface HandleCallBackListener {
        void keyGetLorvevel(byte[] payload, int status);

        void keySetLorvevel(int status);
    }
}
