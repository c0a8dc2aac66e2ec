package com.dallelor.smartwear.bluetooth.lorvevel;

import android.os.Handler;
import android.os.Looper;

/**
 * ANC mode: get (selector 1, reply: the mode as its last byte) and set (selector 2, payload: the mode, 0x00 ANC, 0x01
 * transparency, 0xFF off). Each get reply asks again 2 s later, until stopGetANCModel.
 */
public class LorvevelDataMgr extends LorvevelManager {
    public static final int GET_ANC_MODEL = 1, SET_ANC_MODEL = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SendListener listener;
    private final HandleCallBackListener callbackListener;
    // Set by a get request, cleared by stopGetANCModel: a reply that comes later posts no poll.
    private boolean pollAnc;

    public LorvevelDataMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    public void sendLorvevelRequest(int selector) {
        sendLorvevelRequest(selector, null);
    }

    public void sendLorvevelRequest(int selector, byte[] payload) {
        if (selector == GET_ANC_MODEL) pollAnc = true;
        sendRequest(DATA, selector, payload);
    }

    public void stopGetANCModel() {
        pollAnc = false;
        handler.removeCallbacks(mRunnableAnc);
    }

    private final Runnable mRunnableAnc = () -> sendLorvevelRequest(GET_ANC_MODEL);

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
        switch (selectorOf(packet, DATA)) {
            case GET_ANC_MODEL:
                callbackListener.getANCModelLorvevel(bean.payload, bean.state);
                handler.removeCallbacks(mRunnableAnc);
                if (pollAnc) handler.postDelayed(mRunnableAnc, 2000);
                break;
            case SET_ANC_MODEL:
                callbackListener.setANCModelLorvevel(bean.state);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] data);
    }

    public interface HandleCallBackListener {
        void getANCModelLorvevel(byte[] payload, int status);

        void setANCModelLorvevel(int status);
    }
}
