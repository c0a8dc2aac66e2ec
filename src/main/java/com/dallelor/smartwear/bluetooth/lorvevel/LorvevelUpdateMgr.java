/*
 * Bridges a firmware-update engine to a packet transport supplied by the caller. Outgoing engine
 * data arrives through sendData and goes to the inherited createRequest. The overridden
 * sendLorvevelPacket hook forwards bytes to the SendListener, and receiveSuccessfulAcknowledgement
 * feeds a packet's payload back into the engine. Callers report link state with deviceConnected
 * and deviceDisConnected. Engine events are relayed to the caller's update listener, and the
 * commit step starts automatically once the transfer completes.
 */
package com.dallelor.smartwear.bluetooth.lorvevel;

import android.content.Context;
import android.util.Log;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.Lorvevel1562FotaListener;
import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.LorvevelFotaExListener;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.libfota1562.SendDataListener;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;

public class LorvevelUpdateMgr extends LorvevelManager implements SendDataListener {

    private Lorvevel1562FotaMgr mLorvevelFotaMgr = null;
    private LorvevelFotaMgrEx1562 mLorvevelFotaMgrEx = null;
    /**
     * Defaults for the constructor without an address: an empty address and an SPP parameter built
     * from it.
     */
    private String mTargetAddr = "";
    private LinkParam mLinkParam = new SppLinkParam("");
    /**
     * Set to true on transfer completion and on onCompleted, and back to false on onDeviceRebooted
     * or onFailed.
     */
    private boolean mIsRebooting = false;
    private LorvevelFotaExListener updateListener;
    private final SendListener listener;
    private Context context;


    /**
     * Builds the engine at once, so acknowledgements and connection callbacks have a manager to
     * forward to; this form keeps the empty default address.
     */
    public LorvevelUpdateMgr(SendListener listener, LorvevelFotaExListener updateListener, Context context) {
        this.updateListener = updateListener;
        this.listener = listener;
        this.context = context;
        getLorvevelFotaMgrEx();
    }

    /**
     * mac becomes both the target address and the SPP link parameter; both are assigned before
     * getLorvevelFotaMgrEx because the engine copies them on creation.
     */
    public LorvevelUpdateMgr(SendListener listener, LorvevelFotaExListener updateListener, String mac, Context context) {
        this.updateListener = updateListener;
        this.listener = listener;
        this.context = context;
        this.mTargetAddr = mac;
        mLinkParam = new SppLinkParam(mac);
        getLorvevelFotaMgrEx();
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket packet) {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.onHostPacketReceived(packet.getPayload());
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket packet) {

    }

    @Override
    protected boolean sendLorvevelPacket(byte[] packet) {
        return listener.sendLorvevelData(packet);
    }

    /**
     * Creates the engine only once: after the first call the same instance is returned with no
     * link comparison, so the address and parameter set at construction stay in effect.
     */
    public LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx() {
        if (mLorvevelFotaMgr != null) {
            mLorvevelFotaMgr.destroy();
            mLorvevelFotaMgr = null;
        }

        if (mLorvevelFotaMgrEx == null) {
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx1562(context, mTargetAddr, mLinkParam);
            // This object becomes the engine's outlet for data, which comes back through sendData.
            mLorvevelFotaMgrEx.setSendDataListener(this);
            // Registered under the key "LorvevelUpdateMgr"; progress and results are forwarded to
            // updateListener.
            mLorvevelFotaMgrEx.addLorvevelFotaListener(
                    "LorvevelUpdateMgr",
                    mLorvevelFotaExListener);

        }

        return mLorvevelFotaMgrEx;
    }

    @Override
    public void sendData(byte[] data) {
        // Engine data goes through the inherited createRequest instead of straight to the
        // SendListener.
        createRequest(data);
    }

    /**
     * The owner reports link-up here, and the call is forwarded to the engine as
     * onHostInitialized; without an engine it does nothing.
     */
    public void deviceConnected() {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.onHostInitialized();
        }
    }

    public void deviceDisConnected() {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.onHostDisconnected();
        }
    }

    /**
     * Cancelling is delegated to the engine; mIsRebooting is not changed here.
     */
    public void cancelUpdate() {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.cancel();
        }
    }

    private LorvevelFotaExListener mLorvevelFotaExListener = new LorvevelFotaExListener() {
        @Override
        public void onProgressChanged(int stage, int percentage) {
            updateListener.onProgressChanged(stage, percentage);
        }

        // After completion is relayed, the flag is raised and the commit process starts on the
        // engine, so the caller never triggers the commit itself.
        @Override
        public void onTransferCompleted() {
            Log.e("mLorvevelFotaExListener", "onTransferCompleted");
            updateListener.onTransferCompleted();
            // start device reboot process
            mIsRebooting = true;
            mLorvevelFotaMgrEx.startCommitProcess();
        }

        // The flag is cleared first. The error text is looked up only for the log, and the caller
        // still receives the raw command and value codes.
        @Override
        public void onFailed(int command, int value) {
            mIsRebooting = false;

            if (mLorvevelFotaMgrEx != null) {
                String msg = mLorvevelFotaMgrEx.findErrorMsg(value);
                Log.e("mLorvevelFotaExListener", "onFailed:" + msg);
            }
            updateListener.onFailed(command, value);
        }

        @Override
        public void onCompleted() {
            Log.e("mLorvevelFotaExListener", "onCompleted");
            mIsRebooting = true;
            updateListener.onCompleted();
        }

        @Override
        public void onAgentChannelReceived(boolean isAgent) {
        }


        @Override
        public void onDeviceRebooted() {
            Log.e("mLorvevelFotaExListener", "onDeviceRebooted");
            mIsRebooting = false;
            updateListener.onDeviceRebooted();
        }
    };

    /**
     * All callbacks are empty, so any event delivered here is ignored.
     */
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void onBatteryStatusReceived(byte role, int battery) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean isNeedToUpdate) {

        }

        @Override
        public void notifyCompleted(String msg) {

        }

        @Override
        public void notifyError(int stageEnum, int errorEnum, String msg) {

        }

        @Override
        public void notifyInterrupted(String msg) {

        }

        @Override
        public void notifyStatus(String msg) {

        }

        @Override
        public void onProgressUpdated(String stage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount) {

        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo info) {

        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo info) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum action) {
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) {
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) {

        }
    };

    /**
     * The return value goes back unchanged as the result of sendLorvevelPacket.
     */
    public interface SendListener {

        /**
         * 发送消息
         */
        boolean sendLorvevelData(byte[] data);

    }

}
