/*
 * Reads and writes the key configuration with the same routing as the info manager. getCmd maps
 * GET_KEY_CONFIG and SET_KEY_CONFIG to 0x5A00 and 0x5B00, the base class frames them and sends
 * them through SendListener, and handleCallBack passes the payload of a 0x015A or 0x015B reply to
 * the matching HandleCallBackListener method. There is no polling and no state kept between calls,
 * so requests can be issued in any order. The Handler field still uses the no-argument
 * constructor, so construction needs a thread with a Looper.
 */
package com.dallelor.smartwear.bluetooth.t7p;

import android.os.Handler;

import androidx.annotation.IntDef;

import com.dallelor.smartwear.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class T7PKeyConfigSetMgr extends T7PGAIADataManager{

    private Handler handler = new Handler();
    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public final int GET_KEY_CONFIG_CMD = 0x5A00;
    public final int SET_KEY_CONFIG_CMD = 0x5B00;
    /**
     * Replies swap the request's high byte into the low position under 0x01: 0x5A00 is answered by
     * 0x015A.
     */
    public final int GET_KEY_CONFIG_ACK_CMD = 0x015A;
    public final int SET_KEY_CONFIG_ACK_CMD = 0x015B;

    @IntDef({Information.GET_KEY_CONFIG,Information.SET_KEY_CONFIG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information{
        // Values 0x08 and 0x09 don't overlap the info manager's codes. Lint checks them only at
        // source level.
        int GET_KEY_CONFIG = 0x08;
        int SET_KEY_CONFIG = 0x09;
    }

    public interface SendListener{
        boolean sendLorvevelData(byte[] request);
    }

    public T7PKeyConfigSetMgr(SendListener listener, HandleCallBackListener callbackListener){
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

    public void sendLorvevelRequest(@Information int information) {
        sendLorvevelRequest(information, null);
    }

    /**
     * A null payload becomes an empty one. Otherwise the bytes are placed after the header
     * unchanged, with only the low 8 bits of their length recorded in byte 3.
     */
    public void sendLorvevelRequest(@Information int information, byte[] payload) {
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
        T7PDataBean bean = response.getBean();
        byte[] responseData = bean.payload;
        // Replies for any other command ID, including the info manager's, fall through with no
        // callback.
        int cmID = DigitalTrans.hexStringToInt(bean.cmdID);
        switch (cmID){
            case GET_KEY_CONFIG_ACK_CMD:
                callbackListener.getKeyConfigResultCallback(responseData);
                break;
            case SET_KEY_CONFIG_ACK_CMD:
                callbackListener.setKeyConfigResultCallback(responseData);
                break;
        }
    }

    private int getCmd(@Information int information) {
        // An unknown code leaves 0, so a frame with command ID 0 is still sent.
        int cmdID = 0x00;
        switch (information){
            case Information.GET_KEY_CONFIG:
                cmdID = GET_KEY_CONFIG_CMD;
                break;
            case Information.SET_KEY_CONFIG:
                cmdID = SET_KEY_CONFIG_CMD;
                break;
        }
        return cmdID;
    }

    public interface HandleCallBackListener{
        void getKeyConfigResultCallback(byte[] payload);
        void setKeyConfigResultCallback(byte[] payload);
    }
}
