/*
 * Builds listening-mode and touch-tone requests for the ANC group and hands each frame to
 * SendListener, then turns that group's replies into HandleCallBackListener calls. The base class
 * forms the id as group | selector, so SET_TOUCH_TONE goes out as 0x0303. Its onReceiveData parses
 * each frame and calls one of the two acknowledgement hooks according to the reply's state. Both
 * hooks end in handleCallBack, so the listener sees every reply of the group with its state as
 * status and must judge success from that status itself.
 */
package com.dallelor.smartwear.bluetooth.lorvevel;

/**
 * Listening mode ("loop"): get (selector 1, reply: the mode) and set (selector 2, payload: the mode); touch tone: set
 * (selector 3, payload: 0 off, 1 on) and get (selector 4, reply: non-zero = on).
 */
public class LorvevelANCMgr extends LorvevelManager {
    public static final int GET_LOOP = 1, SET_LOOP = 2, SET_TOUCH_TONE = 3, GET_TOUCH_TONE = 4;

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelANCMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    /**
     * A null payload makes the base class build the packet from the id alone, with no payload
     * bytes.
     */
    public void sendLorvevelRequest(int selector) {
        sendLorvevelRequest(selector, null);
    }

    public void sendLorvevelRequest(int selector, byte[] payload) {
        sendRequest(ANC, selector, payload);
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
        // selectorOf gives -1 for a reply of another group or one with no cmdID, which matches no
        // case and is dropped without a callback.
        switch (selectorOf(packet, ANC)) {
            case GET_LOOP:
                callbackListener.getANCLoopLorvevel(bean.payload, bean.state);
                break;
            case SET_LOOP:
                callbackListener.setANCLoopLorvevel(bean.state);
                break;
            case SET_TOUCH_TONE:
                callbackListener.setTouchToneLorvevel(bean.state);
                break;
            case GET_TOUCH_TONE:
                callbackListener.getTouchToneLorvevel(bean.payload, bean.state);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] data);
    }

    public interface HandleCallBackListener {
        void getANCLoopLorvevel(byte[] payload, int status);

        void setANCLoopLorvevel(int status);

        void setTouchToneLorvevel(int status);

        void getTouchToneLorvevel(byte[] payload, int status);
    }
}
