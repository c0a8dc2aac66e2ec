/*
 * Runs a data upgrade with a device over GAIA packets, with every outgoing packet handed to the
 * GaiaManagerListener through sendGAIAPacket. startUpgrade copies the data and id into the
 * DataReader and sends an upgrade connect; the response to that connect triggers a sync request,
 * whose confirmation records the resume point and sends a start request. Incoming upgrade messages
 * are dispatched by opcode: data requests make the DataReader produce chunks that are queued and
 * sent one at a time, and later messages move the resume point through validation, transfer
 * complete, commit and completion. Shared state lives in mState, mDeviceState, the upload queue
 * and its mIsBlocked gate. Confirmation prompts are answered from the fixed tables in
 * getConfirmationOptions rather than by the listener.
 */
package com.dallelor.eqlibrary.gaiamanager;

import android.util.Log;

import com.dallelor.eqlibrary.qcgaialibrary.GaiaException;
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;
import com.qualcomm.qti.gaiaclient.core.data.SizeInfo;
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.V3Command;
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.ProtocolInfo;
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.TransportInformation;
import com.qualcomm.qti.gaiaclient.core.upgrade.UploadRequest;
import com.qualcomm.qti.gaiaclient.core.utils.BytesUtils;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationType;
import com.qualcomm.qti.libraries.upgrade.data.DataChunk;
import com.qualcomm.qti.libraries.upgrade.data.DataReader;
import com.qualcomm.qti.libraries.upgrade.data.DeviceState;
import com.qualcomm.qti.libraries.upgrade.data.EndType;
import com.qualcomm.qti.libraries.upgrade.data.ResumePoint;
import com.qualcomm.qti.libraries.upgrade.data.UpgradeError;
import com.qualcomm.qti.libraries.upgrade.data.UpgradeException;
import com.qualcomm.qti.libraries.upgrade.data.UpgradeState;
import com.qualcomm.qti.libraries.upgrade.messages.ErrorCodes;
import com.qualcomm.qti.libraries.upgrade.messages.OpCodes;
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeMessage;
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeMessageListener;
import com.qualcomm.qti.libraries.upgrade.utils.Utils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class T11PUpgradeGaiaManager extends AGaiaManager {
    private final String TAG = "T11PUpgradeGaiaManager";

    /**
     * Receives progress, resume point, error and end callbacks, and carries every outgoing packet.
     */
    private final GaiaManagerListener mListener;

    private boolean mIsRWCPEnabled = false;
    private int mPayloadSizeMax;
    private final DataReader mDataReader = new DataReader();
    private final DeviceState mDeviceState = new DeviceState();
    protected final UpgradeState mState = new UpgradeState();
    /**
     * Upload requests waiting to be sent; drained one at a time by processUploadRequest.
     */
    private final ConcurrentLinkedQueue<UploadRequest> mUploadQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while an upload message has been sent and its acknowledgement (onMessageTransferred)
     * has not yet arrived.
     */
    private final AtomicBoolean mIsBlocked = new AtomicBoolean(false);

    /**
     * Protocol versions at or above this value get a fixed max TX packet size during negotiation
     * and a silent commit support query before the transfer complete confirmation.
     */
    private static final byte PROTOCOL_VERSION_V4 = 0x04;

    public T11PUpgradeGaiaManager(GaiaManagerListener listener, int supportedTransports) {
        super(supportedTransports);
        mListener = listener;
        // Only a supportedTransports value of exactly 1 gets the 254 limit; any other value gets
        // 16.
        mPayloadSizeMax = (supportedTransports == 1) ? 254 : 16;
        // Queues the request built by sendNotification and a write of protocol version 4; the
        // response to that write reaches onTransportInformationSet, which continues the packet
        // size negotiation.
        sendNotification();
        setProtocolParameter(ProtocolInfo.PROTOCOL_VERSION, PROTOCOL_VERSION_V4);
    }

    public void enableDebugLogs(boolean enable) {
        showDebugLogs(enable);
    }

    /**
     * A call while an upgrade is already running is ignored.
     */
    public void startUpgrade(byte[] data,byte[] id){
        if(!mState.isUpgrading()){
            setDataID(data,id);
        }
    }

    /**
     * Null or empty data starts nothing, and so does a refusal from mState to move from not
     * upgrading to upgrading. The arrays are copied so later changes by the caller do not affect
     * the transfer, and a null id becomes an empty one.
     */
    private void setDataID(byte[] data, byte[] id) {
        if(data == null || data.length == 0){return;}
        if(!mState.setIsUpgrading(false,true)){return;}
        if(id == null){id = new byte[0];}
        mDataReader.setData(Arrays.copyOf(data,data.length), Arrays.copyOf(id,id.length));
        sendUpgradeConnect();
    }

    /**
     * Sends the last four bytes of the data id; shorter ids are copied left aligned and padded
     * with zero bytes. Example: a 6 byte id a..f sends c,d,e,f, and a 2 byte id a,b sends a,b,0,0.
     */
    private void sendSyncReq() {
        byte[] dataID = new byte[4];
        byte[] id = mDataReader.getDataID();
        if(id.length >= 4){
            System.arraycopy(id,id.length - 4,dataID,0,4);
        }else if(id.length > 0){
            System.arraycopy(id,0,dataID,0,id.length);
        }
        sendUpgradeMessage(new UpgradeMessage(19,dataID).getBytes());
    }

    /**
     * Queued chunks are dropped first so nothing more is uploaded. The rest runs only if mState
     * moves from upgrading to not upgrading: with a connected transport an abort request is sent
     * and the end waits for its confirmation in receiveAbortCfm, otherwise the upgrade ends at
     * once.
     */
    public void abortUpgrade(){
        resetUpload();
        if(mState.setIsUpgrading(true,false)){
            mState.setIsAborting(true);
            if(mDeviceState.isTransportConnected()){
                sendAbortReq();
            }else{
                onEnded(EndType.ABORTED);
                mState.setIsAborting(false);
            }
        }
    }

    @Override
    public void reset(){
        // Besides the base reset, clears the start retry count and the DataReader position;
        // sendUpgradeConnected calls this before syncing.
        super.reset();
        mState.resetStartAttempts();
        mDataReader.reset();
    }

    public boolean isUpgrading() {
        return mState.isUpgrading();
    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        // Upgrade packets are sent with the encrypt flag off.
        return mListener.sendGAIAUpgradePacket(packet,false);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        try {
            // the command identifier starts at offset 6 of the packet
            V3Command command = new V3Command(BytesUtils.getUINT16(packet.getBytes(),6));
            // Only responses and notifications are acted on; a packet whose command cannot be
            // parsed is logged by printStackTrace and dropped.
            switch (command.getType()){
                case RESPONSE:
                    onResponse(packet);
                    break;
                case NOTIFICATION:
                    onNotification(packet);
                    break;
                default:
                    break;
            }
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {

    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {

    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // Command 557 going unacknowledged is reported as a disconnect, and commands 558 or 686 as
        // RWCP not supported; other commands are ignored.
        if(packet.getCommand() == 557){
            mListener.onVMUpgradeDisconnected();
        }else if(packet.getCommand() == 558 || packet.getCommand() == 686){
            mListener.onRWCPNotSupported();
        }
    }

    /**
     * Does nothing unless an upgrade is running; otherwise repeats the constructor's notification
     * and protocol version requests and restarts the handshake from the connect step.
     */
    public void onGaiaReady(){
        if(isUpgrading()){
            sendNotification();
            setProtocolParameter(ProtocolInfo.PROTOCOL_VERSION, PROTOCOL_VERSION_V4);
            sendUpgradeConnect();
        }
    }

    /**
     * Only these four parameters are written to the device, as command 13 carrying the encoded
     * TransportInformation; any other parameter is logged and nothing is sent.
     */
    private void setProtocolParameter(ProtocolInfo info, long value){
        switch (info){
            case TX_FLOW_CONTROL:
            case MAX_TX_PACKET_SIZE:
            case OPTIMUM_TX_PACKET_SIZE:
            case PROTOCOL_VERSION:
                createRequest(createPacket(13, new TransportInformation(info,value).getBytes(), 4));
                break;
            default:
                Log.w(TAG,"[setProtocolParameter] info cannot be set/write on the device, info=" + info);
                break;
        }
    }

    /**
     * Runs on the response to a parameter write and chains the negotiation. A version of 4 or more
     * first writes a max TX packet size of 65545, and that write's response then reads the other
     * three sizes; an older version reads all four sizes straight away. Read results come back
     * through onResponse case 12.
     */
    private void onTransportInformationSet(TransportInformation info) {
        for (ProtocolInfo parameter : ProtocolInfo.values()) {
            if(info.getInfo() == parameter){
                switch (parameter){
                    case PROTOCOL_VERSION:
                        if(info.getValue() >= PROTOCOL_VERSION_V4){
                            setProtocolParameter(ProtocolInfo.MAX_TX_PACKET_SIZE, 65545L);
                        }else{
                            getProtocolInfo(ProtocolInfo.MAX_TX_PACKET_SIZE);
                            getProtocolInfo(ProtocolInfo.OPTIMUM_RX_PACKET_SIZE);
                            getProtocolInfo(ProtocolInfo.OPTIMUM_TX_PACKET_SIZE);
                            getProtocolInfo(ProtocolInfo.MAX_RX_PACKET_SIZE);
                        }
                        break;
                    case MAX_TX_PACKET_SIZE:
                        getProtocolInfo(ProtocolInfo.OPTIMUM_RX_PACKET_SIZE);
                        getProtocolInfo(ProtocolInfo.OPTIMUM_TX_PACKET_SIZE);
                        getProtocolInfo(ProtocolInfo.MAX_RX_PACKET_SIZE);
                        break;
                }
                break;
            }
        }
    }

    /**
     * A read is command 12 whose payload is the single byte value of the parameter.
     */
    private void getProtocolInfo(ProtocolInfo info){
        createRequest(createPacket(12, new byte[]{(byte) info.getValue()}, 4));
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        // Only command 16387 is handled here; every other packet returns false, meaning not
        // handled.
        if(packet.getCommand() == 16387){
            return receiveEventNotification(packet);
        }
        return false;
    }

    private void sendNotification(){
        // Command 7 with a one byte payload of 6.
        createRequest(createPacket(7, new byte[]{6}, 4));
    }

    private void sendUpgradeConnect() {
        createRequest(createPacket(0, 4));
    }

    /**
     * Runs when the connect command is answered. Outside an upgrade it does nothing; otherwise it
     * resets retry and reader state, marks the transport connected so data can flow, and sends the
     * sync request.
     */
    private void sendUpgradeConnected() {
        if(mState.isUpgrading()){
            reset();
            mDeviceState.setIsTransportConnected(false,true);
            sendSyncReq();
        }
    }

    private void setUpgradeModeOff(){
        // The response to this command reaches onResponse case 1, which tells the listener the
        // upgrade channel is disconnected.
        createRequest(createPacket(1, 4));
    }

    private void sendAbortReq() {
        sendUpgradeMessage(new UpgradeMessage(7).getBytes());
    }

    /**
     * A non empty payload with event 18 is acknowledged with status 0 and consumed; an empty
     * payload is acknowledged with status 5 and consumed; anything else returns false.
     */
    private boolean receiveEventNotification(GaiaPacket packet) {
        byte[] data = packet.getPayload();
        if(data.length > 0){
            if(packet.getEvent() == 18){
                createAcknowledgmentRequest(packet,0,null);
                byte[] message = new byte[data.length-1];
                System.arraycopy(data,1,message,0,message.length);
                return true;
            }
        }else{
            createAcknowledgmentRequest(packet,5,null);
            return true;
        }
        return false;
    }

    private void onResponse(GaiaPacket packet) {
        // The field taken from the command by getValueFromBits picks the handler: 12 for parameter
        // reads, 13 for parameter writes, 0 for connect, 1 for upgrade mode off, 2 for a sent
        // upgrade message.
        switch (BytesUtils.getValueFromBits(packet.getCommand(),0,7)){
            case 12:
                publishTransportInformation(new TransportInformation(packet.getPayload()));
                break;

            case 13:
                TransportInformation info = new TransportInformation(packet.getPayload());
                publishTransportInformation(info);
                onTransportInformationSet(info);
                break;

            case 0:
                sendUpgradeConnected();
                break;

            case 1:
                mListener.onVMUpgradeDisconnected();
                break;

            case 2:
                // Every acknowledged upgrade message, not only data chunks, releases the upload
                // gate here.
                onMessageTransferred();
                break;
        }
    }

    /**
     * Only the optimum RX size changes state: it is turned into a payload size and then a chunk
     * size for the DataReader. Example: an optimum RX packet of 263 gives a payload of 255 and
     * chunks of 251 bytes. Flow control values and the other sizes have no lasting effect.
     */
    private void publishTransportInformation(TransportInformation info) {
        switch (info.getInfo()){
            case TX_FLOW_CONTROL:
            case RX_FLOW_CONTROL:
                long result = info.getValue();
                int state = result < 1 ? -1 : result == 1 ? 0 : 1;
                break;
            case MAX_TX_PACKET_SIZE:
            case OPTIMUM_TX_PACKET_SIZE:
            case MAX_RX_PACKET_SIZE:
            case OPTIMUM_RX_PACKET_SIZE:
                int payloadSize = getPayloadSizeFromPacketSize(info.getValue());
                if(SizeInfo.valueOf(info.getInfo()) == SizeInfo.OPTIMUM_RX_PAYLOAD){
                    int chunkSize = getChunkSizeFromPayloadSize(payloadSize);
                    mDataReader.setMaxChunkSize(chunkSize);
                }
            break;
            default:
                break;
        }
    }

    /**
     * Removes four bytes of overhead from the payload, so a 255 byte payload gives 251 bytes of
     * data per chunk.
     */
    private int getChunkSizeFromPayloadSize(int payloadSize) {
        return payloadSize - 3 - 1;
    }

    /**
     * A negative size is treated as 263 and sizes above 65545 are capped at 65545. Eight bytes are
     * removed, plus one more above 264: 263 gives 255, 65545 gives 65536. A result below zero
     * becomes 8, so a packet size of 5 yields 8.
     */
    private int getPayloadSizeFromPacketSize(long packetSize) {
        if(packetSize < 0){
            packetSize = 263;
        }else if(packetSize > 65545){
            packetSize = 65545;
        }
        int max = (int) packetSize;
        int payloadSize = max - 8 - (max > 264 ? 1 : 0);

        return payloadSize < 0 ? 8 : payloadSize;
    }

    /**
     * An abort deferred by askForConfirmation runs only after the previous message has been
     * acknowledged. The gate is then released and the next queued chunk, if any, is sent.
     */
    private void onMessageTransferred() {
        if(mState.mustAbort()){
            mState.setMustAbort(false);
            abortUpgrade();
        }
        mIsBlocked.set(false);
        processUploadRequest();
    }

    /**
     * Drops pending chunks and opens the gate so a later upload does not wait for an
     * acknowledgement that will never come.
     */
    private void resetUpload() {
        mUploadQueue.clear();
        mIsBlocked.set(false);
    }

    private void onNotification(GaiaPacket packet) {
        // Only notification 0 carries an upgrade message; its payload is parsed by
        // onUpgradeMessage.
        switch (BytesUtils.getValueFromBits(packet.getCommand(),0,7)){
            case 0:
                onUpgradeMessage(packet.getPayload());
                break;

            default:
                break;
        }
    }

    /**
     * abortUpgrade clears the upgrading flag before the device confirms, so opcode 8 must still
     * pass while not upgrading or receiveAbortCfm would never run. All other opcodes are dropped
     * once the upgrade has stopped. A payload that fails to parse aborts the upgrade.
     */
    private void onUpgradeMessage(byte[] payload) {
        try {
            UpgradeMessage message = new UpgradeMessage(payload);
            if (!mState.isUpgrading()) {
                if (message.getOpCode() != 8) {
                    Log.w(TAG, "Received upgrade message while application is not upgrading anymore, opcode received: "
                            + OpCodes.getString(message.getOpCode()));
                    return;
                }
            }
            handleUpgradeMessage(message);
        } catch (UpgradeException exception) {
            abortUpgrade();
        }
    }

    private void handleUpgradeMessage(UpgradeMessage message) {
        Log.i(TAG,message.getOpCode()+"");
        // Opcodes without a case are ignored.
        switch (message.getOpCode()) {
            case 2:
                receiveStartCfm(message);
                break;
            case 3:
                receiveDataBytesReq(message);
                break;
            case 11:
                receiveTransferCompleteInd();
                break;
            case 15:
                receiveCommitRes();
                break;
            case 23:
                receiveIsValidationDoneCfm(message);
                break;
            case 18:
                receiveCompleteInd();
                break;
            case 8:
                receiveAbortCfm();
                break;
            case 17:
                receiveErrorInd(message);
                break;
            case 20:
                receiveSyncCfm(message);
                break;
            case 33:
                receiveSilentCommitSupportedCfm(message);
                break;
            case 34:
                receiveSilentCommitCfm();
                break;
            default:
                // message received is not managed.
                break;
        }
    }

    /**
     * With at least six bytes, byte 0 is the resume point and byte 5 the protocol version; bytes 1
     * to 4 are read and discarded. Only POST_REBOOT goes through setResumePoint and so reaches the
     * listener, other points are stored silently. Shorter content restarts from START. A start
     * request follows in every case.
     */
    private void receiveSyncCfm(UpgradeMessage upgradeMessage) {
        byte[] content = upgradeMessage.getContent();
        if (content.length >= 6) {
            ResumePoint resumePoint = ResumePoint.valueOf(content[0]);
            Utils.extractIntFromByteArray(content, 1, 4, false);
            byte protocolVersion = content[5];
            mDeviceState.setProtocolVersion(protocolVersion);

            if (resumePoint == ResumePoint.POST_REBOOT) {
                setResumePoint(resumePoint);
            } else {
                mDeviceState.setResumePoint(resumePoint);
            }

        } else {
            mDeviceState.setResumePoint(ResumePoint.START);
        }
        sendStartReq();
    }

    private void sendStartReq(){
        sendUpgradeMessage(new UpgradeMessage(1).getBytes());
    }

    /**
     * Wraps any upgrade message in command 2; its acknowledgement arrives as onResponse case 2.
     */
    public void sendUpgradeMessage(byte[] upgradeMessage) {
        createRequest(createPacket(2, upgradeMessage, 4));
    }

    /**
     * Needs at least three bytes, with the status in byte 0; bytes 1 and 2 are read and discarded.
     * Status 0 continues from the stored resume point, status 9 retries the start request, and any
     * other status or short content aborts.
     */
    private void receiveStartCfm(UpgradeMessage message) {
        byte[] content = message.getContent();
        if (content.length >= 3) {
            Utils.extractShortFromByteArray(content, 1, 2, false);
            byte status = content[0];
            if (status == 0) {
                mState.resetStartAttempts();
                switch(mDeviceState.getResumePoint())
                {
                    case COMMIT:
                        askForConfirmation(ConfirmationType.COMMIT);
                        break;
                    case PRE_REBOOT:
                        // Devices below version 4 go straight to the transfer complete
                        // confirmation; newer ones are first asked about silent commit, whose
                        // answer then leads to that confirmation.
                        if (mDeviceState.getProtocolVersion() < PROTOCOL_VERSION_V4) {
                            askForConfirmation(ConfirmationType.TRANSFER_COMPLETE);
                        } else {
                            sendSilentCommitSupportedReq();
                        }
                        break;
                    // Nothing is sent here; the upgrade waits for the device's next message.
                    case POST_COMMIT:
                        break;
                    case POST_REBOOT:
                        askForConfirmation(ConfirmationType.IN_PROGRESS);
                        break;
                    case PRE_VALIDATE:
                        sendIsValidationDoneReq();
                        break;
                    case START:
                    default:
                        sendStartDataReq();
                        break;
                }

            } else if (status == 9) {

                // Attempts 0 to 4 each resend, so five retries are made; a sixth status 9 resets
                // the counter and aborts. The resend is skipped if the upgrade stopped meanwhile.
                if (mState.getStartAttempts() < 5) {
                    mState.incrementStartAttempts();
                    if (mState.isUpgrading()) {
                        sendStartReq();
                    }
                } else {
                    mState.resetStartAttempts();
                    abortUpgrade();
                }

            } else { // Other Status Error, abort
                abortUpgrade();
            }
        }else{ // content too short, abort
            abortUpgrade();
        }
    }

    /**
     * Records START and notifies the listener before asking the device for its first data request.
     */
    private void sendStartDataReq() {
        setResumePoint(ResumePoint.START);
        sendUpgradeMessage(new UpgradeMessage(21).getBytes());
    }

    /**
     * The content must be exactly eight bytes: a four byte start offset followed by a four byte
     * byte count, which set the window the DataReader reads from. Any other length aborts.
     */
    private void receiveDataBytesReq(UpgradeMessage upgradeMessage)
    {
        byte[] content = upgradeMessage.getContent();
        if (content.length == 8) {
            int startOffset = Utils.extractIntFromByteArray(content, 0, 4, false);
            int bytesToSend = Utils.extractIntFromByteArray(content, 4, 4, false);
            mDataReader.set(bytesToSend, startOffset);
            // The first chunk is read even when hasNext would be false, then the loop reads the
            // rest of the window. Every chunk goes onto the upload queue at once, but the gate
            // lets only one out until each acknowledgement arrives.
            if (mState.isUpgrading() && mDeviceState.isTransportConnected()) {
                sendNextDataMessage();
            }
            while (mState.isUpgrading() && mDeviceState.isTransportConnected() && mDataReader.hasNext()) {
                sendNextDataMessage();
            }
        } else {
            abortUpgrade();
        }
    }

    /**
     * The listener runs when the chunk is actually handed to sendUpgradeMessage, not when it is
     * queued, so progress follows real sends. After the final chunk the resume point becomes
     * PRE_VALIDATE and the validation request is sent directly, outside the upload queue.
     */
    private void sendNextDataMessage() {
        final DataChunk chunk = mDataReader.readNext();

        UpgradeMessageListener listener = new UpgradeMessageListener() {
            @Override
            public void onSent() {
                Log.e("progress", "" + chunk.getProgress());
                mListener.onUploadProgress(chunk.getProgress());
                if (chunk.isEndOfData()) {
                    setResumePoint(ResumePoint.PRE_VALIDATE);
                    sendIsValidationDoneReq();
                }
            }
        };
        sendData(chunk, listener);
    }

    /**
     * Prefixes the chunk with one byte, 1 for the final chunk and 0 otherwise, and wraps it as
     * opcode 4. Example: a 251 byte chunk becomes 252 bytes of message content.
     */
    private void sendData(DataChunk chunk, UpgradeMessageListener listener) {
        byte[] data = chunk.getData();
        byte[] message = new byte[data.length + 1];
        byte byteIsLast = (byte) (chunk.isEndOfData() ? 0x01 : 0x00);
        message[0] = byteIsLast;
        System.arraycopy(data, 0, message, 1, data.length);
        prepareUploadRequest(new UpgradeMessage(4, message).getBytes(), listener);
    }

    private void prepareUploadRequest(byte[] data, UpgradeMessageListener listener) {
        UploadRequest request = new UploadRequest(data, false, true, listener);
        mUploadQueue.add(request);
        processUploadRequest();
    }

    /**
     * mIsBlocked keeps at most one upload message in flight. It is released in
     * onMessageTransferred or resetUpload. The listener runs once the message is handed to
     * sendUpgradeMessage.
     */
    private void processUploadRequest() {
        if (!mUploadQueue.isEmpty()) {
            if (mIsBlocked.compareAndSet(false, true)) {
                UploadRequest request = mUploadQueue.poll();
                if (request != null) {
                    sendUpgradeMessage(request.getData());
                    request.getUpgradeMessageListener().onSent();
                } else {
                    // This is unexpected.
                    Log.w(TAG, "[processUploadRequest] Unexpected null request.");
                }
            }
        }
    }

    /**
     * A restart chosen in the WARNING_FILE_IS_DIFFERENT confirmation resyncs instead of ending.
     * Otherwise aborting and upgrading are both cleared and the upgrade ends.
     */
    private void receiveAbortCfm() {
        if (mState.mustRestartUpgrade()) {
            mState.setMustRestartUpgrade(false);
            syncUpgrade();
        } else {
            mState.setIsAborting(false);
            mState.setIsUpgrading(true, false);
            onEnded(EndType.ABORTED);
        }
    }

    /**
     * Proceeds only while still upgrading, which holds on the restart path because that path sends
     * the abort request without clearing the upgrading flag.
     */
    private void syncUpgrade() {
        if (isUpgrading()) {
            resetT11P();
            sendUpgradeConnected();
        }
    }

    private void resetT11P() {
        mState.resetStartAttempts();
        mDataReader.reset();
    }

    private void sendIsValidationDoneReq() {
        sendUpgradeMessage(new UpgradeMessage(22).getBytes());
    }

    /**
     * Moves to PRE_REBOOT and notifies the listener, then takes the same version split as a start
     * confirmation at PRE_REBOOT.
     */
    private void receiveTransferCompleteInd() {
        setResumePoint(ResumePoint.PRE_REBOOT);
        if (mDeviceState.getProtocolVersion() < PROTOCOL_VERSION_V4) {
            askForConfirmation(ConfirmationType.TRANSFER_COMPLETE);
        } else {
            sendSilentCommitSupportedReq();
        }
    }

    private void sendSilentCommitSupportedReq() {
        sendUpgradeMessage(new UpgradeMessage(32).getBytes());
    }

    private void receiveCommitRes() {
        // Send commit to proceed
        setResumePoint(ResumePoint.COMMIT);
        askForConfirmation(ConfirmationType.COMMIT);
    }

    /**
     * The listener hears of completion before the upgrade flag is cleared and upgrade mode is
     * turned off.
     */
    private void receiveCompleteInd() {
        mListener.onUpgradeFinish();
        onEnded(EndType.COMPLETE);
    }

    /**
     * Clears the upgrading flag and sends the upgrade mode off command, whose response tells the
     * listener the channel is disconnected.
     */
    private void onEnded(EndType type) {
        mState.setIsUpgrading(true,false);
        setUpgradeModeOff();
    }

    /**
     * Content under two bytes asks again unconditionally; otherwise the request is repeated only
     * while the upgrade is still running.
     */
    private void receiveIsValidationDoneCfm(UpgradeMessage message) {
        byte[] content = message.getContent();
        if(content.length < 2){
            sendIsValidationDoneReq();
            return;
        }
        if (mState.isUpgrading()) {
            sendIsValidationDoneReq();
        }
    }

    /**
     * The error content is echoed back in an error response before it is examined. The first two
     * bytes give the code; 129 and 33 lead to confirmations that can continue, any other code is
     * reported to the listener with type 3 and aborts the upgrade.
     */
    private void receiveErrorInd(UpgradeMessage upgradeMessage) {
        byte[] content = upgradeMessage.getContent();
        sendErrorRes(content);
        int errorCode = Utils.extractShortFromByteArray(content, 0, 2, false);
        int mainCode = ErrorCodes.getReturnCode(errorCode);
        switch (mainCode) {
            case 129:
                askForConfirmation(ConfirmationType.WARNING_FILE_IS_DIFFERENT);
                break;
            case 33:
                askForConfirmation(ConfirmationType.BATTERY_LOW_ON_DEVICE);
                break;
            default:
                mListener.onUpgradeError(new vmupgrade.UpgradeError(3, mainCode));
                abortUpgrade();
                break;
        }
    }

    private void sendErrorRes(byte[] error) {
        byte[] payload = new UpgradeMessage(31, error).getBytes();
        sendUpgradeMessage(payload);
    }

    /**
     * Silent commit counts as supported only when the first byte is 1; empty content counts as
     * unsupported. The transfer complete confirmation follows either way.
     */
    void receiveSilentCommitSupportedCfm(UpgradeMessage upgradeMessage) {
        byte[] message = upgradeMessage.getContent();
        short supported = 0;
        if (message.length >= 1) {
            supported = Utils.extractShortFromByteArray(message, 0, 1, false);
        }
        mDeviceState.setSilentCommitSupport(supported == 1);
        askForConfirmation(ConfirmationType.TRANSFER_COMPLETE);
    }

    private void receiveSilentCommitCfm() {
        onEnded(EndType.SILENT_COMMIT);
    }

    /**
     * Stores the point and reports it to the listener, unlike direct mDeviceState updates.
     */
    private void setResumePoint(ResumePoint point) {
        mDeviceState.setResumePoint(point);
        mListener.onResumePointChanged(point);
    }

    public ResumePoint getResumePoint(){
        return mDeviceState.getResumePoint();
    }

    /**
     * Uses the first entry from getConfirmationOptions. An ABORT choice still sends its response
     * but sets mustAbort, so the abort runs in onMessageTransferred once that response is
     * acknowledged.
     */
    void askForConfirmation(ConfirmationType request) {
        ConfirmationOptions[] options = getConfirmationOptions(request, true);
        ConfirmationOptions option = options[0];
        switch (request) {
            case COMMIT:
                if ((option == ConfirmationOptions.ABORT)) {
                    isAborting();
                    mState.setMustAbort(true);
                }
                sendCommitCfm(option);
                break;
            case IN_PROGRESS:
                if ((option == ConfirmationOptions.ABORT)) {
                    isAborting();
                    mState.setMustAbort(true);
                }
                sendProceedToCommit(option);
                break;
            case TRANSFER_COMPLETE:
                if ((option == ConfirmationOptions.ABORT)) {
                    isAborting();
                    mState.setMustAbort(true);
                }
                sendTransferCompleteRes(option);
                break;

            case BATTERY_LOW_ON_DEVICE:
                // Confirming restarts from the sync request; any other choice aborts.
                if (option == ConfirmationOptions.CONFIRM) {
                    sendSyncReq();
                } else {
                    abortUpgrade();
                }
                break;
            case WARNING_FILE_IS_DIFFERENT:
                // Store user response.
                boolean mustRestartUpgrade = option == ConfirmationOptions.CONFIRM;
                mState.setMustRestartUpgrade(mustRestartUpgrade);
                if (mustRestartUpgrade) {
                    // The abort request is sent directly rather than through abortUpgrade so the
                    // upgrading flag stays set and receiveAbortCfm can resync. Declining ends the
                    // upgrade without an abort request.
                    sendAbortReq();
                } else {
                    onEnded(EndType.UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The only caller passes true, so TRANSFER_COMPLETE resolves to INTERACTIVE_COMMIT; every
     * other listed type resolves to CONFIRM, and unlisted types get an empty array.
     */
    private ConfirmationOptions[] getConfirmationOptions(ConfirmationType request, boolean displayConfirmations) {
        ConfirmationOptions[] options;
        switch (request) {
            case COMMIT:
                options = new ConfirmationOptions[]{ConfirmationOptions.CONFIRM};
                break;
            case BATTERY_LOW_ON_DEVICE:
                options = new ConfirmationOptions[]{ConfirmationOptions.CONFIRM};
                break;
            case TRANSFER_COMPLETE:
                if (displayConfirmations) {
                    options = new ConfirmationOptions[]{ConfirmationOptions.INTERACTIVE_COMMIT};
                } else {
                    options = new ConfirmationOptions[]{ConfirmationOptions.CONFIRM};
                }
                break;
            case IN_PROGRESS:
                options = new ConfirmationOptions[]{ConfirmationOptions.CONFIRM};
                break;

            case WARNING_FILE_IS_DIFFERENT:
                options = new ConfirmationOptions[]{ConfirmationOptions.CONFIRM};
                break;
            default:
                options = new ConfirmationOptions[]{};
                break;
        }
        return options;
    }

    /**
     * A silent commit answer is downgraded to interactive commit on devices below version 4, then
     * sent as a one byte option under opcode 12.
     */
    private void sendTransferCompleteRes(ConfirmationOptions response) {
        byte[] message = new byte[1];
        if (response == ConfirmationOptions.SILENT_COMMIT && mDeviceState.getProtocolVersion() < PROTOCOL_VERSION_V4) {
            Log.w(TAG, String.format("[sendTransferCompleteRes] Unsupported action(%1$s) for protocol v%2$d. Using interactive commit instead.",
                    response, mDeviceState.getProtocolVersion()));
            response = ConfirmationOptions.INTERACTIVE_COMMIT;
        }
        message[0] = (byte) response.getValue();
        sendUpgradeMessage(new UpgradeMessage(12, message).getBytes());
    }
    /**
     * Sends the one byte option under opcode 16, then records POST_COMMIT and notifies the
     * listener.
     */
    private void sendCommitCfm(ConfirmationOptions confirmationOption) {
        byte option = (byte) confirmationOption.getValue();
        byte[] payload = new byte[]{option};
        sendUpgradeMessage(new UpgradeMessage(16, payload).getBytes());
        setResumePoint(ResumePoint.POST_COMMIT);
    }

    /**
     * Sends the one byte option under opcode 14 without changing the resume point.
     */
    private void sendProceedToCommit(ConfirmationOptions confirmationOption) {
        byte option = (byte) confirmationOption.getValue();
        byte[] payload = new byte[]{option};
        sendUpgradeMessage(new UpgradeMessage(14, payload).getBytes());
    }

    private void isAborting(){

    }

    /**
     * Implemented by the owner of this manager, which also carries every outgoing packet through
     * sendGAIAUpgradePacket.
     */
    public interface GaiaManagerListener {

        /**
         * Called when the upload progress of the data changes.
         *
         * @param progress The upload progress.
         */
        void onUploadProgress(double progress);

        /**
         * Called when the RWCP has been activated or in the opposite case, when it has
         * been deactivate.
         *
         * @param isActivated True if the RWCP is activated. False otherwise.
         */
        void onRWCPEnabled(boolean isActivated);

        /**
         * Called when the RCWP is not supported by the target.
         */
        void onRWCPNotSupported();

        /**
         * Called when the resume point is now {@code point}.
         *
         * @param point The current resume point.
         */
        void onResumePointChanged(final ResumePoint point);

        /**
         * Called when the upgrade is complete.
         */
        void onUpgradeFinish();

        /**
         * Called when an error occurred during the SW upgrade.
         *
         * @param error The error which contains more information about it such as
         *              the kind of error occurred and an error code associated.
         */
        void onUpgradeError(final vmupgrade.UpgradeError error);

        /**
         * Called when the current upgrade manager expects a user confirmation for
         * a specific action.
         *
         * @param requestCode The code associated to the confirmation request.
         */
        void askConfirmation(int requestCode);

        /**
         * Called when a GAIA packet must be sent to the device.
         *
         * @param packet The packet to sent.
         * @return True if the data was sent.
         */
        boolean sendGAIAUpgradePacket(byte[] packet, boolean encrypt);

        /**
         * Called when the upgrade mode off command is answered, or when command 557 is never
         * acknowledged.
         */
        void onVMUpgradeDisconnected();
    }

}
