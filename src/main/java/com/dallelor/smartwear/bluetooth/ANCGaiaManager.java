/*
 * Sends GAIA requests for ANC mode, gain, loop, mute, version and temperature, and turns the
 * replies into listener callbacks. Each request method builds a packet, choosing the command set
 * by devType, and passes it to createRequest; the base class then sends the bytes through
 * sendGAIAPacket, which the listener carries out. Acknowledgements arrive in
 * receiveSuccessfulAcknowledgement, which maps the wire command to an Information kind, and
 * receivePacket hands the payload to the matching callback. A model request also starts a poll
 * that re-requests the model after each reply until stopGetANCModel. Packets with command 16387
 * are read as events, and event 9 reports a charger connection.
 */
package com.dallelor.smartwear.bluetooth;

import android.os.Handler;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager;
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static com.dallelor.smartwear.bluetooth.MyGAIAKt.*;

/**
 * @desc 主操作界面 接受GAIA发送过来的事件
 */
public class ANCGaiaManager extends AGaiaManager {

    /**
     * Receives every decoded reply and also performs the raw send for each request built here.
     */
    private final MainGaiaManagerListener mListener;

    private final String TAG = "MainGaiaManager";

    private static final boolean DEBUG = false;

    /**
     * Request kinds used inside this class, not GAIA command IDs. With SOURCE retention, the
     * IntDef only lets lint check the int arguments of the request methods and receivePacket.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Information.GET_ANC_MODEL, Information.GET_ANC_GAIN,
            Information.SET_ANC_MODEL, Information.SET_ANC_GAIN, Information.WRITE_ANC_GAIN,
            Information.CONFIG_VERSION, Information.FIRMWARE_VERSION,
            Information.MUTE_FF, Information.MUTE_FB, Information.SET_ANC_LOOP,
            Information.GET_ANC_LOOP, Information.GET_TEMP})
    public @interface Information {
        int GET_ANC_MODEL = 1;
        int GET_ANC_GAIN = 2;
        int SET_ANC_MODEL = 3;
        int SET_ANC_GAIN = 4;
        int WRITE_ANC_GAIN = 5;
        int CONFIG_VERSION = 6;
        int FIRMWARE_VERSION = 7;
        int MUTE_FF = 8;
        int MUTE_FB = 9;
        int SET_ANC_LOOP = 10;
        int GET_ANC_LOOP = 11;
        int GET_TEMP = 12;
    }

    /**
     * Most callbacks get the reply payload as raw bytes. setANCLoop gets the whole packet, and
     * onChargerConnected gets a decoded flag.
     */
    public interface MainGaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onGetANCModel(byte[] data);

        void onGetANCGainValue(byte[] gain);

        void setANCModel(byte[] data);

        void setANCGainValue(byte[] gain);

        void writeANCGainValue(byte[] gain);

        void getConfigVersion(byte[] version);

        void getFirmwareVersion(byte[] version);

        void onGetKeyboardSet(byte[] data);

        void onChargerConnected(boolean isConnected);

        void setMuteFF(byte[] data);

        void setMuteFB(byte[] data);

        void setANCLoop(GaiaPacket packet);

        void getANCLoop(byte[] data);

        void getTemp(byte[] data);
    }

    /**
     * @param listener 事件回调
     * @param type 设备类型，决定使用的GAIA命令
     */
    public ANCGaiaManager(MainGaiaManagerListener listener, int gaiaType, int type) {
        // gaiaType goes to the base class. The field initializers, including the Handler, run
        // after this call and before devType is stored.
        super(gaiaType);
        mListener = listener;
        this.devType = type;

    }

    /**
     * A no-argument Handler binds to the Looper of the constructing thread. The object must
     * therefore be built on a thread with a Looper, and the poll runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private int devType;//设备类型：1 和 6 使用不同的命令
    /**
     * This polls the ANC model. receivePacket re-posts it 2000 ms after every model reply, so
     * polling continues until stopGetANCModel removes it.
     */
    // Set by a model request, cleared by stopGetANCModel: a reply that comes later posts no poll.
    private boolean pollANCModel;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getANCInformation(Information.GET_ANC_MODEL);
        }
    };

    /**
     * This removes a pending run, and a model reply that arrives afterwards posts none.
     */
    public void stopGetANCModel() {
        pollANCModel = false;
        handler.removeCallbacks(runnable);
    }

    /**
     * 向蓝牙端请求ANC模式或ANC增益
     *
     */
    public void getANCInformation(@Information int id) {
        // Only t10 and t11p have branches. For any other devType, or an id not listed here, packet
        // stays null and nothing is sent.
        GaiaPacket packet = null;
        switch (id) {
            case Information.GET_ANC_MODEL:
                // The flag is set on every model request, even when no packet is built. Calling
                // this after stopGetANCModel therefore lets the next model reply restart the
                // polling.
                pollANCModel = true;
                if(devType == DevType.t10){
                    packet = createPacket(COMMAND_GET_ANC_MODEL);
                }
                else if(devType == DevType.t11p){
                    // 厂商ID 3
                    packet = createPacket(COMMAND_GET_ANC_MODEL_03, 3);
                }
                break;

            case Information.GET_ANC_GAIN:
                // Gain reads exist only for t10.
                if(devType == DevType.t10)
                packet = createPacket(COMMAND_GET_ANC_GAIN_VALUE);
                break;
        }
        if (packet != null) {
            createRequest(packet);
        }

    }

    /**
     * @param payload 设置ANC模式或ANC增益
     */
    public void setANCInformation(@Information int id, byte[] payload) {
        // The payload goes into the packet unchanged, with no length or range check here. The same
        // devType rules as in getANCInformation apply.
        GaiaPacket packet = null;
        switch (id) {
            case Information.SET_ANC_MODEL:
                if(devType == DevType.t10) {
                    packet = createPacket(COMMAND_SET_ANC_MODEL, payload);
                } else if(devType == DevType.t11p) {
                    packet = createPacket(COMMAND_SET_ANC_MODEL_03, payload, 3);
                }
                break;
            case Information.SET_ANC_GAIN:
                if(devType == DevType.t10) {
                    packet = createPacket(COMMAND_SET_ANC_GAIN_VALUE, payload);
                }
                break;
            case Information.WRITE_ANC_GAIN:
                if(devType == DevType.t10) {
                    packet = createPacket(COMMAND_WRITE_ANC_GAIN_VALUE, payload);
                }
                break;
        }
        if (packet != null) {
            createRequest(packet);
        }
    }

    /**
     * 向蓝牙端请求配置版本或固件版本
     *
     */
    public void getVersion(@Information int id) {
        // Version, mute and temperature requests use one command whatever the devType, with no
        // vendor argument.
        switch (id) {
            case Information.CONFIG_VERSION:
                createRequest(createPacket(CONFIG_VERSION));
                break;
            case Information.FIRMWARE_VERSION:
                createRequest(createPacket(FIRMWARE_VERSION));
                break;
        }
    }

    public void setMute(@Information int id, byte[] payload) {
        switch (id) {
            case Information.MUTE_FF:
                createRequest(createPacket(MUTE_FF, payload));
                break;
            case Information.MUTE_FB:
                createRequest(createPacket(MUTE_FB, payload));
                break;
        }
    }

    /**
     * 向蓝牙端设置或获取ANC Loop
     *
     */
    public void ancLoopHandler(@Information int id, byte[] payload) {
        // The t11p branches pass 3 as the extra createPacket argument. Any other device type sends
        // nothing.
        switch (id) {
            case Information.SET_ANC_LOOP:
                if(devType == DevType.t10) {
                    createRequest(createPacket(COMMAND_SET_ANC_LOOP, payload));
                }
                else if(devType == DevType.t11p){
                    createRequest(createPacket(COMMAND_SET_ANC_LOOP_03, payload, 3));
                }
                break;
            case Information.GET_ANC_LOOP:
                if(devType == DevType.t10) {
                    createRequest(createPacket(COMMAND_GET_ANC_LOOP));
                }
                else if(devType == DevType.t11p){
                    createRequest(createPacket(COMMAND_GET_ANC_LOOP_03, 3));
                }
                break;
        }

    }

    /**
     * 向蓝牙端请求温度
     *
     */
    public void getTemp(@Information int id) {
        // Only GET_TEMP is acted on; any other id is silently ignored.
        switch (id) {
            case Information.GET_TEMP:
                createRequest(createPacket(COMMAND_GET_TEMP));
                break;
        }

    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        // The base class hands over encoded bytes here, and the listener's result goes back to it
        // as the send outcome.
        return mListener.sendGAIAPacket(packet);
    }

    /**
     * Nothing happens on a failed send. A model poll whose request fails gets no reply, schedules
     * no next poll, and stops until another model request or reply.
     */
    @Override
    protected void onSendingFailed(GaiaPacket packet) {
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        // Acknowledged command IDs are mapped back to request kinds. devType 6 replies arrive as
        // 273 to 276, not as the 17–20 that were sent, so both sets are listed. Acks for
        // unlisted IDs are dropped.
        switch (packet.getCommand()) {
            case COMMAND_GET_ANC_MODEL:
                receivePacket(Information.GET_ANC_MODEL, packet);
                break;
            // 设备类型6的ANC模式应答
            case COMMAND_GET_ANC_MODEL2_03:
                receivePacket(Information.GET_ANC_MODEL, packet);
                break;
            case COMMAND_GET_ANC_GAIN_VALUE:
                receivePacket(Information.GET_ANC_GAIN, packet);
                break;
            case COMMAND_SET_ANC_MODEL:
            // A literal 273 is treated as a set-model acknowledgement, alongside
            // COMMAND_SET_ANC_MODEL.
            case 273:
                receivePacket(Information.SET_ANC_MODEL, packet);
                break;
            case COMMAND_SET_ANC_GAIN_VALUE:
                receivePacket(Information.SET_ANC_GAIN, packet);
                break;
            case COMMAND_WRITE_ANC_GAIN_VALUE:
                receivePacket(Information.WRITE_ANC_GAIN, packet);
                break;
            case FIRMWARE_VERSION:
                receivePacket(Information.FIRMWARE_VERSION, packet);
                break;
            case CONFIG_VERSION:
                receivePacket(Information.CONFIG_VERSION, packet);
                break;
            case MUTE_FF:
                receivePacket(Information.MUTE_FF, packet);
                break;
            case MUTE_FB:
                receivePacket(Information.MUTE_FB, packet);
                break;
            case COMMAND_SET_ANC_LOOP:
                receivePacket(Information.SET_ANC_LOOP, packet);
                break;
            case COMMAND_GET_ANC_LOOP:
                receivePacket(Information.GET_ANC_LOOP, packet);
                break;
            // 设备类型6的ANC Loop应答
            case COMMAND_SET_ANC_LOOP2_03:
                receivePacket(Information.SET_ANC_LOOP, packet);
                break;
            case COMMAND_GET_ANC_LOOP2_03:
                receivePacket(Information.GET_ANC_LOOP, packet);
                break;
            case COMMAND_GET_TEMP:
                receivePacket(Information.GET_TEMP, packet);
                break;
            // Keyboard setting acks go straight to onGetKeyboardSet, though no request method here
            // sends that command.
            case COMMAND_GET_KEYBOARD_SETTING:
                receivePacketGetKeyboardSet(packet);
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        // Only a failed t10 set-loop ack is surfaced. It reaches the same setANCLoop callback as a
        // successful one, with the whole packet. Failures of other commands are dropped.
        switch (packet.getCommand()){
            case COMMAND_SET_ANC_LOOP:
                mListener.setANCLoop(packet);
                break;
        }
    }

    /**
     * There is no timeout handling: a request that is never acknowledged produces no callback.
     */
    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {

        final int command = packet.getCommand();

        // Only command 16387 is handled here; every other command returns false.
        switch (command){
            // 事件通知
            case 16387:
                return receiveEventNotification(packet);
            default:
                return false;
        }
    }

    private void receivePacket(@Information int requestType, @NonNull GaiaPacket packet) {
        // Every kind except SET_ANC_LOOP passes just this payload to the listener.
        byte[] data = packet.getPayload();
        switch (requestType) {
            case Information.GET_ANC_MODEL:
                // The listener sees the reply before the next poll is scheduled. With polling on,
                // a reply at 0 ms posts a request at 2000 ms, and that request's reply posts the
                // next one, so the period is 2 s plus the round trip.
                mListener.onGetANCModel(data);
                // Each model reply schedules another poll 2 s later, replacing a pending one.
                handler.removeCallbacks(runnable);
                if (pollANCModel) handler.postDelayed(runnable, 2000);
                break;
            case Information.GET_ANC_GAIN:
                mListener.onGetANCGainValue(data);
                break;
            case Information.SET_ANC_MODEL:
                mListener.setANCModel(data);
                break;
            case Information.SET_ANC_GAIN:
                mListener.setANCGainValue(data);
                break;
            case Information.WRITE_ANC_GAIN:
                mListener.writeANCGainValue(data);
                break;
            case Information.CONFIG_VERSION:
                mListener.getConfigVersion(data);
                break;
            case Information.FIRMWARE_VERSION:
                mListener.getFirmwareVersion(data);
                break;
            case Information.MUTE_FF:
                mListener.setMuteFF(data);
                break;
            case Information.MUTE_FB:
                mListener.setMuteFB(data);
                break;
            case Information.SET_ANC_LOOP:
                mListener.setANCLoop(packet);
                break;
            case Information.GET_ANC_LOOP:
                mListener.getANCLoop(data);
                break;
            case Information.GET_TEMP:
                mListener.getTemp(data);
                break;
        }
    }

    private void receivePacketGetKeyboardSet(GaiaPacket gaiaPacket) {
        byte[] data = gaiaPacket.getPayload();
        mListener.onGetKeyboardSet(data);
    }

    private boolean receiveEventNotification(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // An empty payload is acknowledged and reported as handled, so the event switch below is
        // not reached.
        if (payload.length < 1) {
            // 状态5：长度错误
            createAcknowledgmentRequest(packet, 5, null);
            return true;
        }

        // Only event 9 is handled. Other events get no acknowledgement here and return false.
        switch (packet.getEvent()) {
            // 充电器连接事件
            case 9:
                return receiveEventChargerConnection(packet);

        }
        return false;
    }

    private boolean receiveEventChargerConnection(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // The charger state sits at payload index 1. Fewer than two bytes gets the same
        // length-error acknowledgement and no callback.
        if (payload.length < 2) {
            createAcknowledgmentRequest(packet, 5, null);
            return true;
        }

        // Success status 0 is acknowledged before the listener is told.
        createAcknowledgmentRequest(packet, 0, null);
        // Only exactly 0x01 means connected. A payload whose second byte is 0x01 gives true, while
        // 0x00, 0x02 or any other value gives false.
        final boolean isConnected = payload[1] == 0x01;
        mListener.onChargerConnected(isConnected);

        return true;
    }

}
