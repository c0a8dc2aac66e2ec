/*
 * Requests the firmware version and battery levels in the INFO group, and keeps battery readings
 * coming by asking again after each battery reply. A GET_BATTERY request sets pollBattery. When
 * its reply reaches handleCallBack, the listener is called and, while pollBattery holds,
 * mRunnableBattery is posted on the main-looper handler for 10 s later, where it sends GET_BATTERY
 * again. The chain runs only on replies: a reply that never arrives ends the polling, and a failed
 * reply reposts just like a good one.
 */
package com.dallelor.smartwear.bluetooth.lorvevel;

import android.os.Handler;
import android.os.Looper;

/**
 * Firmware version (selector 1, reply: ASCII digits such as '1','0','2') and battery (selector 3, reply: left and
 * right percentage). Each battery reply asks again 10 s later, until stopGetBattery.
 */
public class LorvevelInfoMgr extends LorvevelManager {
    public static final int GET_FIRMWARE_VER = 1, GET_BATTERY = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SendListener listener;
    private final HandleCallBackListener callbackListener;
    // Set by a battery request, cleared by stopGetBattery: a reply that comes later posts no poll.
    private boolean pollBattery;

    public LorvevelInfoMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    public void sendLorvevelRequest(int selector) {
        sendLorvevelRequest(selector, null);
    }

    public void sendLorvevelRequest(int selector, byte[] payload) {
        if (selector == GET_BATTERY) pollBattery = true;
        sendRequest(INFO, selector, payload);
    }

    public void stopGetBattery() {
        pollBattery = false;
        handler.removeCallbacks(mRunnableBattery);
    }

    /**
     * Goes back through sendLorvevelRequest, so each poll sets pollBattery again and keeps the
     * chain alive.
     */
    private final Runnable mRunnableBattery = () -> sendLorvevelRequest(GET_BATTERY);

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
        switch (selectorOf(packet, INFO)) {
            case GET_FIRMWARE_VER:
                callbackListener.getFirmwareVerLorvevel(bean.payload, bean.state);
                break;
            case GET_BATTERY:
                callbackListener.getBatteryLorvevel(bean.payload, bean.state);
                // Clearing any pending poll first keeps at most one in the queue, even when a
                // second battery reply arrives before the first poll has run.
                handler.removeCallbacks(mRunnableBattery);
                if (pollBattery) handler.postDelayed(mRunnableBattery, 10000);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] data);
    }

    public interface HandleCallBackListener {
        void getFirmwareVerLorvevel(byte[] payload, int status);

        void getBatteryLorvevel(byte[] payload, int status);
    }
}
