/*
 * Sends game-mode and EQ requests in the OTHER group and reports that group's replies to
 * HandleCallBackListener. The id is group | selector, so sendLorvevelRequest(SET_EQ, new
 * byte[]{1}) goes out as 0x0404 with one payload byte, while a get with no payload carries the id
 * alone. Successful and failed acknowledgements both reach handleCallBack, so get callbacks
 * receive the payload and state, set callbacks the state only, and the caller decides success from
 * the status.
 */
package com.dallelor.smartwear.bluetooth.lorvevel;

/**
 * Game mode: get (selector 1) and set (selector 2); EQ: get (selector 3) and set (selector 4). Set payloads and get
 * replies are one byte, non-zero = on.
 */
public class LorvevelOtherMgr extends LorvevelManager {
    public static final int GET_GAME = 1, SET_GAME = 2, GET_EQ = 3, SET_EQ = 4;

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelOtherMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    public void sendLorvevelRequest(int selector) {
        sendLorvevelRequest(selector, null);
    }

    public void sendLorvevelRequest(int selector, byte[] payload) {
        sendRequest(OTHER, selector, payload);
    }

    @Override
    protected boolean sendLorvevelPacket(byte[] packet) {
        // An exception thrown by the listener is caught and printed in the base class's
        // createRequest, so it never reaches the caller of sendLorvevelRequest.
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
        // A reply of another group, or one with no cmdID, yields -1 here and falls through every
        // case without a callback.
        switch (selectorOf(packet, OTHER)) {
            case GET_GAME:
                callbackListener.getGameLorvevel(bean.payload, bean.state);
                break;
            case SET_GAME:
                callbackListener.setGameLorvevel(bean.state);
                break;
            case GET_EQ:
                callbackListener.getEQLorvevel(bean.payload, bean.state);
                break;
            case SET_EQ:
                callbackListener.setEQLorvevel(bean.state);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] data);
    }

    public interface HandleCallBackListener {
        void getGameLorvevel(byte[] payload, int status);

        void setGameLorvevel(int status);

        void getEQLorvevel(byte[] payload, int status);

        void setEQLorvevel(int status);
    }
}
