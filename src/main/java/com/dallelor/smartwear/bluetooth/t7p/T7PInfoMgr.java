/*
 * Maps each Information code to a two-byte command and sends it through the SendListener. Replies
 * come back through the base class's onReceiveData into handleCallBack, which calls the
 * HandleCallBackListener method matching the reply's command ID. A battery request also starts a
 * repeating poll: each battery reply posts mRunnableBattery on the Handler to send the next
 * request, until stopGetBattery clears pollBattery. The Handler uses the no-argument constructor,
 * so the manager must be built on a thread with a Looper, and polled requests are sent on that
 * thread.
 */
package com.dallelor.smartwear.bluetooth.t7p;

import android.os.Handler;

import androidx.annotation.IntDef;

import com.dallelor.smartwear.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class T7PInfoMgr extends T7PGAIADataManager{

    /**
     * Bound to the Looper of the constructing thread; it only schedules mRunnableBattery.
     */
    private Handler handler = new Handler();
    private final SendListener listener;
    private final HandleCallBackListener callbackListener;
    // Set by a battery request, cleared by stopGetBattery: a reply that comes later posts no poll.
    private boolean pollBattery;
    public final int GET_FIRMWARE_VER_CMD = 0x0500;
    public final int GET_BATTERY_CMD = 0x5D00;
    public final int GET_GAME_CMD = 0x5F00;
    public final int SET_GAME_CMD = 0x5E00;
    public final int GET_EQ_CMD = 0x6100;
    public final int SET_EQ_CMD = 0x6000;

    /**
     * Each reply ID has 0x01 as its high byte and its request's high byte as its low byte, so
     * request 0x5D00 is answered by 0x015D.
     */
    public final int GET_FIRMWARE_VER_ACK_CMD = 0x0105;
    public final int GET_BATTERY_ACK_CMD = 0x015D;
    public final int GET_GAME_ACK_CMD = 0x015F;
    public final int SET_GAME_ACK_CMD = 0x015E;
    public final int GET_EQ_ACK_CMD = 0x0161;
    public final int SET_EQ_ACK_CMD = 0x0160;

    @IntDef({Information.GET_FIRMWARE_VER,Information.GET_BATTERY,Information.GET_GAME,
            Information.SET_GAME, Information.GET_EQ,Information.SET_EQ })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information{
        // These are local codes, not wire IDs; getCmd translates them. With SOURCE retention the
        // IntDef only lets lint check arguments, and at run time any int is accepted.
        int GET_FIRMWARE_VER = 0x01;
        int GET_BATTERY = 0x03;
        int GET_GAME = 0x04;
        int SET_GAME = 0x05;
        int GET_EQ = 0x06;
        int SET_EQ = 0x07;
    }

    public interface SendListener{
        boolean sendLorvevelData(byte[] request);
    }

    public T7PInfoMgr(SendListener listener, HandleCallBackListener callbackListener){
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    @Override
    protected boolean sendGAIAPacket(byte[] request) {
        return listener.sendLorvevelData(request);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(T7PGaiaPacket response) {
        handleCallBack(response);
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(T7PGaiaPacket response) {

    }

    /**
     * Equivalent to passing null: the command goes out with an empty payload as a bare 8-byte
     * frame.
     */
    public void sendLorvevelRequest(@Information int information) {
        sendLorvevelRequest(information, null);
    }

    public void sendLorvevelRequest(@Information int information, byte[] payload) {
            // Set on every battery request, so one call after stopGetBattery resumes polling once
            // its reply arrives.
            if (information == Information.GET_BATTERY) pollBattery = true;
            int cmdid = getCmd(information);
            if (payload == null) {
                createRequest(createPacket(cmdid));
            } else {
                createRequest(createPacket(cmdid, payload));
            }
    }
    /*
     * 请求回复
     */
    public void handleCallBack(T7PGaiaPacket response) {
        // bean.cmdID holds the hex form of reply bytes 6 and 7. A reply whose ID matches no case
        // is ignored without any callback.
        T7PDataBean bean = response.getBean();
        byte[] responseData = bean.payload;
        int cmID = DigitalTrans.hexStringToInt(bean.cmdID);
        switch (cmID){
            case GET_FIRMWARE_VER_ACK_CMD:
                callbackListener.getFirmwareVerInfo(responseData);
                break;
            case GET_BATTERY_ACK_CMD:
                callbackListener.getBatteryInfo(responseData);
                // Each battery reply schedules another battery request 10 s later, replacing a
                // pending one. Polling therefore continues until stopGetBattery is called.
                handler.removeCallbacks(mRunnableBattery);
                if (pollBattery) handler.postDelayed(mRunnableBattery,10000);
                break;
            case GET_GAME_ACK_CMD:
                callbackListener.getGameInfo(responseData);
                break;
            case SET_GAME_ACK_CMD:
                callbackListener.setGameResultCallback(responseData);
                break;
            case GET_EQ_ACK_CMD:
                callbackListener.getEQResultCallback(responseData);
                break;
            case SET_EQ_ACK_CMD:
                callbackListener.setEQResultCallback(responseData);
                break;
        }
    }
    private final Runnable mRunnableBattery = new Runnable() {
        @Override
        public void run() {
            // Goes straight to createRequest with the wire ID, not through sendLorvevelRequest.
            createRequest(createPacket(GET_BATTERY_CMD));
        }
    };

    public void stopGetBattery(){
        // Removes the pending post of this Runnable; a reply still in flight posts none.
        pollBattery = false;
        handler.removeCallbacks(mRunnableBattery);
    }
    /**
     * An unknown code leaves cmdID at 0, and sendLorvevelRequest still sends a frame with command
     * ID 0.
     */
    private int getCmd(@Information int information) {
        int cmdID = 0x00;
        switch (information){
            case Information.GET_FIRMWARE_VER:
                cmdID = GET_FIRMWARE_VER_CMD;
                break;
            case Information.GET_BATTERY:
                cmdID = GET_BATTERY_CMD;
                break;
            case Information.GET_GAME:
                cmdID = GET_GAME_CMD;
                break;
            case Information.SET_GAME:
                cmdID = SET_GAME_CMD;
                break;
            case Information.GET_EQ:
                cmdID = GET_EQ_CMD;
                break;
            case Information.SET_EQ:
                cmdID = SET_EQ_CMD;
                break;
        }
        return cmdID;
    }

    public interface HandleCallBackListener{
        void getFirmwareVerInfo(byte[] payload);
        void getBatteryInfo(byte[] payload);
        void getGameInfo(byte[] payload);
        void setGameResultCallback(byte[] payload);
        void getEQResultCallback(byte[] payload);
        void setEQResultCallback(byte[] payload);
    }
}
