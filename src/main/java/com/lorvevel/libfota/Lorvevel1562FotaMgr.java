/*
 * Runs firmware, file-system and NV-key updates on one device, or on an agent plus a partner
 * reached through relay stages, as a queue of stage objects that each send their own commands. The
 * public entry methods build mStagesQueue, and startPollStageQueue starts its head.
 * mHostDataListener then passes each incoming packet, under mFlowLock, to the current stage and
 * advances to the next stage when it completes, first dropping any stages its skip rules name.
 * Progress, state, completion and errors go to the shared listener manager. A response timer
 * re-sends a stage's commands when replies stop arriving, and a disconnect during commit reopens
 * the host so the query flow can run again.
 */
package com.lorvevel.libfota;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.model.FotaDualSettings;
import com.lorvevel.libfota.model.FotaSingleSettings;
import com.lorvevel.libfota.nvr.NvrBinParser;
import com.lorvevel.libfota.nvr.NvrDescriptor;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_FotaStart;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetAudioChannel;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetBattery;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetFwInfo;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetVersion;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_QueryPartitionInfo;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota.stage.forSingle.FotaStage_01_Lock_Unlock;
import com.lorvevel.libfota.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota.stage.forSingle.FotaStage_05_DetachReset;
import com.lorvevel.libfota.stage.forSingle.FotaStage_06_Stop;
import com.lorvevel.libfota.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota.stage.forSingle.FotaStage_13_GetEraseStatus;
import com.lorvevel.libfota.stage.forSingle.FotaStage_14_ComparePartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota.stage.forSingle.FotaStage_ReclaimNvkey;
import com.lorvevel.libfota.stage.forSingle.FotaStage_ResumeDsp;
import com.lorvevel.libfota.stage.forSingle.FotaStage_SuspendDsp;
import com.lorvevel.libfota.stage.forSingle.FotaStage_WriteNV;
import com.lorvevel.libfota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota.stage.forTws.FotaStageDualReset;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_FotaStartRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_GetAudioChannelRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_GetAvaDst;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_GetBatteryRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_GetFwInfoRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_GetVersionRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_QueryPartitionInfoRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_00_QueryStateRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_01_Lock_UnlockRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_05_CommitRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_05_DetachResetRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_06_StopRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_23_GetEraseStatusRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_24_ComparePartitionRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_ReclaimNvkeyRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_ResumeDspRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_SuspendDspRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_WriteNVRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_WriteStateRelay;
import com.lorvevel.libfota.stage.forTws.QueryPartitionInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Lorvevel1562FotaMgr {
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Key under which both host listeners are added in the constructor and removed in destroy; it
     * is also the log tag.
     */
    private static final String TAG = "Airoha1562FotaMgr";
    /**
     * Obtained through getInstance, so it is shared by every manager; every app-facing
     * notification from this class goes through it, and destroy clears it.
     */
    protected Lorvevel1562FotaListenerMgr gLorvevel1562FotaListenerMgr = Lorvevel1562FotaListenerMgr.getInstance();
    /**
     * Two-byte state from the agent's state query, kept as an unsigned value; it starts at 0xFFFF
     * and is compared with 0x0101 and 0x0311 in handleTwsQueriedStates.
     */
    protected int mAgentFotaState = 0xFFFF;
    /**
     * Partner counterpart of mAgentFotaState, filled by setClientFotaState from the relayed state
     * query.
     */
    protected int mPartnerFotaState = 0xFFFF;
    /**
     * Replaced wholesale by renewStageQueue and reGenStageQueue and polled from the host's
     * listener thread, which is why each replacement is a ConcurrentLinkedQueue.
     */
    protected Queue<ILorvevelFotaStage> mStagesQueue;
    /**
     * Snapshot of the queue size taken when a flow starts; it is the denominator of the overall
     * progress figure.
     */
    protected int mTotalStageCount;
    /**
     * Counts finished stages plus any stages dropped by skip rules, so that it still reaches
     * mTotalStageCount when stages are skipped.
     */
    protected int mCompletedStageCount;
    /**
     * Chooses which query flow queryAfterConnected reruns after a reconnect: queryDualFotaInfo
     * when true, the agent-only querySingleFotaInfo when false.
     */
    protected boolean mIsTws = false;
    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    /**
     * Set by stages through setFlashOperationAllowed; when true, handleTwsQueriedStates offers
     * StartFota whatever the two states are.
     */
    protected boolean mIsFlashOperationAllowed = false;
    protected FotaDualInfo mDualFotaInfo = new FotaDualInfo();
    protected FotaSingleInfo mSingleFotaInfo = new FotaSingleInfo();
    protected InputStream mFotaAgentInputStream;
    /**
     * Byte length of the file-system bin recorded by setInputFile for role 2;
     * getFotaFileSystemInputStreamSize narrows it to int.
     */
    public long mFotaFileSystemInputStreamSize;
    protected File mFotaFileSystemBinFile;
    protected InputStream mFotaFileSystemInputStream;
    protected File mFotaAgentBinFile;
    protected File mFotaPartnerBinFile;
    protected InputStream mFotaPartnerInputStream;
    protected long mFotaAgentInputStreamSize;
    protected long mFotaPartnerInputStreamSize;
    /**
     * Reset to false by both start methods and set through setNeedToUpdateFileSystem;
     * handleQueriedStates reads it for state 0x0101.
     */
    protected boolean mIsNeedToUpdateFileSystem;
    protected LorvevelLinker mLorvevelLinker;
    protected Context mCtx;
    public String mBdAddr;
    private Timer mTimerForRspTimeout;
    private Timer mTimerForRetryTask;
    /**
     * Starts at 255 until setFotaPartitionStartAddress stores a queried value; a stored value of
     * ROM_START_ADDRESS raises mQueryAddressIsUnreasonable.
     */
    private int mFotaPartitionStartAddress = 255;
    private byte mAgentFotaStorageType = -1;
    /**
     * When true, the packet handler stops the flow right after the current stage completes and
     * reports "Partition length not matched" instead of polling the next stage.
     */
    private boolean mQueryAddressIsUnreasonable = false;
    private byte mAgentAudioChannel = -1;
    private byte mClientAudioChannel = -1;
    public LinkParam mLinkParam;
    /**
     * When false, onHostDisconnected only cleans up: it neither reopens the host nor reports the
     * disconnect.
     */
    public boolean mIsReOpen = true;
    private Dst mAwsPeerdst;
    private boolean mBackgroundMode = false;
    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    /**
     * The only stage whose responses are accepted; while it is null, incoming packets are not
     * claimed.
     */
    private ILorvevelFotaStage mCurrentStage;
    private int mFotaPartitionLength;
    private File mFileSystemBinFile;
    private int mFileSystemPartitionLength;
    private InputStream mFileSystemInputStream;
    private long mFileSystemInputStreamSize;
    private String mAgentVersion;
    private String mClientVersion;
    private String mStrAgentStateEnum;
    private String mStrPartnerStateEnum;
    /**
     * Serialises packet handling, cleanForStop and the start and stop of timers, so that a timer
     * cannot be swapped while a response is being handled.
     */
    Object mFlowLock = new Object();
    protected AbstractHost mAbstractHost;

    /**
     * Created on first use by the add and remove methods, keyed by the caller's read tag; the
     * partner map below works the same way for relayed reads.
     */
    private ConcurrentHashMap<String, byte[]> mAgentReadNvkeyMap;
    private ConcurrentHashMap<String, byte[]> mPartnerReadNvkeyMap;

    byte[] mSmartPhoneBleAddr;
    byte mSmartPhoneBleAddrType;

    /**
     * setFotaPartitionStartAddress treats a queried partition start equal to this value as
     * unreasonable.
     */
    static public final int ROM_START_ADDRESS = 0x0;

    /**
     * Requires a host already registered for bdAddr in the linker, because getHost's result is
     * used at once. A failed listener registration is only logged, and the manager then receives
     * no host events.
     */
    public Lorvevel1562FotaMgr(String bdAddr, LorvevelLinker lorvevelLinker) {
        mBdAddr = bdAddr;
        mLorvevelLinker = lorvevelLinker;
        mAbstractHost = lorvevelLinker.getHost(mBdAddr);
        mLinkParam = mAbstractHost.getLinkParam();
        mCtx = mLorvevelLinker.getContext();

        if (!mAbstractHost.addHostStateListener(TAG, mHostStateListener)) {
            gLogger.e(TAG, "failed to addHostStateListener");
        }

        if (!mAbstractHost.addHostDataListener(TAG, mHostDataListener)) {
            gLogger.e(TAG, "failed to addHostDataListener");
        }
    }

    /**
     * Unregisters both host listeners by TAG and clears the shared listener manager, so app
     * listeners added through any manager are dropped.
     */
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        mAbstractHost.removeHostStateListener(TAG);
        mAbstractHost.removeHostDataListener(TAG);
        gLorvevel1562FotaListenerMgr.clear();
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    protected HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            gLogger.d(TAG, "onHostInitialized");

            // A non-empty queue means a flow was under way when the link came back; the 2-second
            // timer lets RetryTask re-send the current stage's pending commands instead of
            // restarting the flow.
            if (mStagesQueue != null && !mStagesQueue.isEmpty()) {
                gLogger.d(TAG, "mStagesQueue is not empty");
                startRspTimer(2000);
            } else {
                // With no queue left, a commit in progress or a busy flag means the device came
                // back from a reset, so the matching query flow runs again to read its new state.
                if (FotaStage.gIsDoingCommit || mIsBusy) {
                    queryAfterConnected();
                    return;
                }
            }
        }

        @Override
        public void onHostConnected() {
            // The transport is switched to H4 before init so that host initialisation runs over
            // it.
            gLogger.d(TAG, "onHostConnected");
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            mAbstractHost.init();
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostError(int error_code) {
            gLogger.d(TAG, "onHostError: " + error_code);
            mIsBusy = false;
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,
                    FotaErrorEnum.CONNECTION_ERROR);
        }

        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG, "onHostDisconnected");

            // Timers are cancelled and the queue emptied first, so no retry fires against the
            // dropped link in either branch below.
            cleanForStop();

            if (mIsReOpen) {
                // A disconnect during commit is handled by reopening the host; after that,
                // onHostInitialized finds an empty queue with gIsDoingCommit still set and calls
                // queryAfterConnected.
                if (FotaStage.gIsDoingCommit) {
                    mAbstractHost.reopen();
                } else {
                    mIsBusy = false;
                    gLorvevel1562FotaListenerMgr.notifyAppListenerUnexpectedlyDisconnected();
                }
            } else {
                return;
            }
        }
    };

    protected HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Returns false for packets this manager does not claim, and true once the current
            // stage has matched the packet, whether or not the flow moves on.
            gLogger.d(TAG, "onHostPacketReceived");
            synchronized (mFlowLock) {
                // Requires at least six bytes: the type is read from byte 1, and the ID is built
                // by Converter.bytesToU16 from bytes 5 and 4, the same argument order
                // setClientFotaState uses for its two state bytes.
                int raceID = Converter.bytesToU16(packet[5], packet[4]);
                byte raceType = packet[1];

                if (mCurrentStage == null) {
                    gLogger.d(TAG, "mCurrentStage == null");
                    return false;
                }

                gLogger.d(TAG, "received raceId: " + String.format("%04X", raceID) + ", raceType: " + String.format("%02X", (int) raceType));

                // The stage decides from type, ID and payload whether the packet is a reply to its
                // own commands; anything else is left for other listeners.
                if (!mCurrentStage.isExpectedResp(raceType, raceID, packet)) {
                    gLogger.d(TAG, "not the expected race ID or Type");
                    return false;
                }

                // After cancel has stopped a stage, its late replies are still claimed but have no
                // effect.
                if (mCurrentStage.isStopped()) {
                    gLogger.d(TAG, "mCurrentStage.isStopped()");
                    return true;
                }

                // handleResp updates the stage's own counters and flags; the status byte it
                // returns only decides whether this handler goes on.
                byte status = mCurrentStage.handleResp(raceID, packet, raceType);
                gLogger.d(TAG, "status = " + Converter.byte2HexStr(status));

                // 0xFC and any status other than 0x00 and 0xD1 return without stopping the timers,
                // so the armed response timer later lets RetryTask re-send the stage's commands.
                if (status == (byte) 0xFC) {
                    return true;
                } else if (status == (byte) 0x00 || status == (byte) 0xD1) {
                    // go on
                } else if (status == (byte) 0xD1) {
                    SystemClock.sleep(350);

                    return true;
                } else {
                    return true;
                }

                // Timers are stopped only once a reply is accepted; actionAfterStageNotCompleted
                // arms a new one when the stage has nothing left to send.
                stopRspRelatedTimer();

                // On a stage error the flow halts: the stage is stopped so that further replies
                // fall into the isStopped branch, and no next stage is polled.
                if (mCurrentStage.isErrorOccurred()) {
                    gLogger.d(TAG, "mCurrentStage.isErrorOccurred()");

                    mCurrentStage.stop();
                    gLorvevel1562FotaListenerMgr.notifyAppListenerError(
                            mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode(), mCurrentStage.getErrorMsg());
                    return true;
                }

                // The counts are read before the stage is replaced, so the progress report below
                // describes the stage that just answered.
                int cmdCountInStage = mCurrentStage.getCompletedTaskCount();
                int totalCmdCountInStage = mCurrentStage.getTotalTaskCount();

                if (mCurrentStage.isCompleted()) {
                    gLogger.d(TAG, "Completed: " + mCurrentStage.getClass().getSimpleName());
                    mCompletedStageCount++;

                    notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, cmdCountInStage, totalCmdCountInStage);

                    // Set through setFotaPartitionStartAddress by a query stage; the flow ends
                    // here, and the remaining stages stay in the queue.
                    if (mQueryAddressIsUnreasonable) {
                        gLorvevel1562FotaListenerMgr.notifyAppListenerInterrupted("Partition length not matched");
                        return true;
                    }

                    String stageName = mCurrentStage.getClass().getSimpleName();
                    // A completed stage may ask for later stages to be dropped. The dropped stages
                    // are added to the completed count at once: with 12 stages in total and a
                    // compare that drops erase and write, the count goes from 4 to 5 and then to
                    // 7.
                    ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();
                    LinkedList<FotaStage> stageForSkip = null;

                    if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                        stageForSkip = mCurrentStage.getStagesForSkip(mCurrentStage.getSkipType());

                        if (stageForSkip != null) {
                            mCompletedStageCount += stageForSkip.size();
                        }
                    }

                    // All_stages with no list only posts an interrupted notice, and the break
                    // leaves just the switch, so the next stage is still polled below; with a list
                    // it falls through and rebuilds the queue like the state-update case.
                    switch (skipType) {
                        case All_stages:
                            if (stageForSkip == null) {
                                gLorvevel1562FotaListenerMgr.notifyAppListenerInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                break;
                            }

                        case Sinlge_StateUpdate_stages:
                            if (stageForSkip != null) {
                                mStagesQueue = reGenStageQueue(skipType);
                            }
                            break;

                        // The partial skip types always rebuild the queue from the current stage's
                        // skip list; None leaves the queue untouched.
                        case Compare_stages:
                        case Erase_stages:
                        case Program_stages:
                        case CompareErase_stages:
                        case Client_Erase_stages:
                            mStagesQueue = reGenStageQueue(skipType);
                            break;


                    }

                    // An empty queue ends the flow: the busy flag is cleared and completion is
                    // reported with the name of the stage that finished last.
                    mCurrentStage = mStagesQueue.poll();
                    if (mCurrentStage != null) {
                        gLorvevel1562FotaListenerMgr.notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                        mCurrentStage.start();
                    } else {
                        mIsBusy = false;
                        gLorvevel1562FotaListenerMgr.notifyAppListenerCompleted("Completed:" + stageName);
                    }
                    // unlockScheduler is called after every stage completion, after the next stage
                    // has already been started.
                    mAbstractHost.unlockScheduler("LorvevelFOTA");
                } else {
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");

                    notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, cmdCountInStage, totalCmdCountInStage);

                    // With status 0xD1 the listener thread sleeps 350 ms while holding mFlowLock,
                    // before sending anything more.
                    if (status == (byte) 0xD1) {
                        SystemClock.sleep(350);
                    }

                    actionAfterStageNotCompleted(raceType);
                }

                return true;
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txScheduledData) {

        }
    };

    /**
     * An empty command queue means every command of the stage has been sent and only replies are
     * pending, so the 6-second timer is armed. Otherwise the next command is sent only when this
     * reply's type matches the stage's response type; any other type sends nothing and waits for
     * the next packet.
     */
    private void actionAfterStageNotCompleted(int raceType) {
        if (mCurrentStage.isCmdQueueEmpty()) {
            gLogger.d(TAG, "mCurrentStage.isCmdQueueEmpty()");
            startRspTimer();
        } else {
            if (raceType == mCurrentStage.getRespType()) {
                gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                mCurrentStage.pollCmdQueue();
            } else {
                return;
            }
        }
    }

    private QueryPartitionInfo[] createQueryFileSystemPartitionInfo() {
        // Both query builders use 0xFF as the first byte; the second byte is 1 here and 0 in the
        // fota query, and the combined query sends the 0 entry first.
        return new QueryPartitionInfo[]{new QueryPartitionInfo((byte) 0xFF, (byte) 1)};
    }

    private QueryPartitionInfo[] createQueryFotaAndFilesystemPartitionInfos() {
        return new QueryPartitionInfo[]{new QueryPartitionInfo((byte) 0xFF, (byte) 0),
                new QueryPartitionInfo((byte) 0xFF, (byte) 1)};
    }

    private QueryPartitionInfo[] createQueryFotaPartitionInfo() {
        return new QueryPartitionInfo[]{new QueryPartitionInfo((byte) 0xFF, (byte) 0)};
    }

    /**
     * Queries the agent only; queryAfterConnected uses this overload after a reconnect of a
     * single-device flow.
     */
    public void querySingleFotaInfo() {
        querySingleFotaInfo(AgentPartnerEnum.AGENT.getId());
    }


    /**
     * The threshold goes into the dual settings even for a single query, because
     * getFotaDualSettings is the accessor this class exposes for it.
     */
    public void querySingleFotaInfo(byte partnerType, int batteryThreshold) {
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        querySingleFotaInfo(partnerType);
    }

    /**
     * The id must equal the agent or the partner id, because startPollStageQueue needs at least
     * one stage to start.
     */
    public void querySingleFotaInfo(byte partnerType) {
        gLogger.d(TAG, "querySingleFotaInfo()");

        renewStageQueue();

        mIsTws = false;

        if (partnerType == AgentPartnerEnum.AGENT.getId()) {
            // A one-byte reclaim comes before the one-byte write to key 0x3A00 so that the write
            // has room, and the state query runs last because its handler reports the version read
            // earlier and may append to or replace this queue.
            mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short) 1));
            mStagesQueue.offer(new FotaStage_WriteNV(this, 0x3A00, new byte[]{0x00}));
            QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
            mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, queryPartitionInfos));
            byte[] values = {(byte) 0xFF};
            mStagesQueue.offer(new FotaStage_00_GetVersion(this, values));
            mStagesQueue.offer(new FotaStage_00_GetFwInfo(this, values));
            mStagesQueue.offer(new FotaStage_00_GetBattery(this));
            mStagesQueue.offer(new FotaStage_00_QueryState(this, values));
        }

        if (partnerType == AgentPartnerEnum.PARTNER.getId()) {
            // GetAvaDst runs ahead of the relay stages in this queue.
            mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));

            mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short) 1));
            mStagesQueue.offer(new FotaStage_WriteNVRelay(this, 0x3A00, new byte[]{0x00}));

            QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
            mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, queryPartitionInfos));

            byte[] values = {(byte) 0xFF};
            mStagesQueue.offer(new FotaStage_00_GetVersionRelay(this, values));
            mStagesQueue.offer(new FotaStage_00_GetFwInfoRelay(this, values));
            mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
            mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, values));
        }

        startPollStageQueue();
    }

    /**
     * Stores the battery threshold in the dual settings and then runs the same query as the
     * overload without arguments.
     */
    public void queryDualFotaInfo(int batteryThreshold) {
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        queryDualFotaInfo();
    }

    /**
     * Agent and relay stages alternate step by step, and audio channels are read only in this dual
     * flow. The states come last: the agent's state runs handleQueriedStates, then
     * setClientFotaState runs it again for the partner and then makes the joint decision in
     * handleTwsQueriedStates.
     */
    public void queryDualFotaInfo() {
        gLogger.d(TAG, "queryDualFotaInfo()");

        renewStageQueue();

        mIsTws = true;

        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));

        mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short) 1));
        mStagesQueue.offer(new FotaStage_WriteNV(this, 0x3A00, new byte[]{0x00}));

        mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short) 1));
        mStagesQueue.offer(new FotaStage_WriteNVRelay(this, 0x3A00, new byte[]{0x00}));

        QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, queryPartitionInfos));
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, queryPartitionInfos));


        byte[] values = {(byte) 0xFF};
        mStagesQueue.offer(new FotaStage_00_GetVersion(this, values));
        mStagesQueue.offer(new FotaStage_00_GetVersionRelay(this, values));
        mStagesQueue.offer(new FotaStage_00_GetFwInfo(this, values));
        mStagesQueue.offer(new FotaStage_00_GetFwInfoRelay(this, values));

        mStagesQueue.offer(new FotaStage_00_GetAudioChannel(this));
        mStagesQueue.offer(new FotaStage_00_GetAudioChannelRelay(this));

        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));

        mStagesQueue.offer(new FotaStage_00_QueryState(this, values));
        mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, values));

        startPollStageQueue();
    }

    public boolean startSingleFota(String binPath, FotaSingleSettings singleFotaSettings, byte partnerType) {
        gLogger.d(TAG, "startSingleFota()");

        // Poll delay and window size are static in FotaStage, so they apply to every manager from
        // this point on.
        FotaStage.setDelayPollTime(singleFotaSettings.programInterval);
        FotaStage.setPrePollSize(singleFotaSettings.slidingWindow);
        mFotaDualSettings.batteryThreshold = singleFotaSettings.batteryThreshold;
        mIsNeedToUpdateFileSystem = false;
        mIsTws = false;

        // partnerType doubles as setInputFile's role index in the StartFota path. An action other
        // than the three listed here returns false, as does a file setup that fails.
        if (singleFotaSettings.actionEnum == FotaSingleActionEnum.StartFota) {
            return startUpdateSingleFotaPartition(binPath, partnerType);
        } else if (singleFotaSettings.actionEnum == FotaSingleActionEnum.RestoreNewFileSystem) {
            return startUpdateSingleFileSystemPartition(binPath, true, partnerType);
        } else if (singleFotaSettings.actionEnum == FotaSingleActionEnum.UpdateNvr) {
            return startUpdateSingleNvr(binPath, partnerType);
        }
        return false;
    }

    /**
     * Nothing here throws the declared exception or reports failure: an unhandled action does
     * nothing, and RestoreNewFileSystem uses only the agent path, flashing the same file-system
     * bin to both sides.
     */
    public void startDualFota(String agentBinPath, String partnerBinPath, FotaDualSettings dualFotaSettings)
            throws IllegalArgumentException {
        gLogger.d(TAG, "startDualFota()");

        FotaStage.setDelayPollTime(dualFotaSettings.programInterval);
        FotaStage.setPrePollSize(dualFotaSettings.slidingWindow);
        mFotaDualSettings.batteryThreshold = dualFotaSettings.batteryThreshold;
        mIsNeedToUpdateFileSystem = false;
        mIsTws = true;

        if (dualFotaSettings.actionEnum == FotaDualActionEnum.StartFota) {
            startUpdateDualFotaPartition(agentBinPath, partnerBinPath);
        } else if (dualFotaSettings.actionEnum == FotaDualActionEnum.RestoreNewFileSystem) {
            startUpdateDualFileSystemPartition(agentBinPath, true);
        } else if (dualFotaSettings.actionEnum == FotaDualActionEnum.UpdateNvr) {
            startUpdateDualNvr(agentBinPath, partnerBinPath);
        }
    }

    public void cancelDualFota() {
        gLogger.d(TAG, "cancelDualFota()");

        // Stopping the current stage first makes any reply still in flight land in the packet
        // handler's isStopped branch.
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
        // cleanForStop cancels both timers; the queue reused below must already exist from an
        // earlier flow.
        cleanForStop();

        byte[] query_client_boot = {(byte) 0xFF};

        // Stop is sent with 0x00 here, while the update flows use 0x04. The partner is stopped
        // before the agent, and DSP is resumed only in foreground mode, which matches where
        // configAgentReady and configPartnerReady queue the suspend.
        mStagesQueue.offer(new FotaStage_06_StopRelay(this, query_client_boot, (byte) 0x00));
        mStagesQueue.offer(new FotaStage_06_Stop(this, query_client_boot, (byte) 0x00));

        if (!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_ResumeDspRelay(this));
            mStagesQueue.offer(new FotaStage_ResumeDsp(this));
        }

        // The scheduler is unlocked before the new queue starts, so the stop commands can go out
        // even if the cancelled stage left it locked.
        mAbstractHost.unlockScheduler("LorvevelFOTA");
        startPollStageQueue();
    }

    /**
     * Single-device version of cancelDualFota: it stops and, in foreground mode, resumes DSP on
     * the agent only, and it also relies on an existing queue.
     */
    public void cancelSingleFota() {
        gLogger.d(TAG, "cancelSingleFota()");

        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
        cleanForStop();

        byte[] query_client_boot = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_06_Stop(this, query_client_boot, (byte) 0x00));

        if (!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_ResumeDsp(this));
        }

        mAbstractHost.unlockScheduler("LorvevelFOTA");
        startPollStageQueue();
    }

    protected void cleanForStop() {
        gLogger.d(TAG, "cleanForStop()");
        // Run under mFlowLock so that a response cannot be handled halfway through the cleanup;
        // cancel drops pending timer tasks, but a RetryTask that is already running still
        // finishes.
        synchronized (mFlowLock) {
            if (mTimerForRetryTask != null) {
                mTimerForRetryTask.cancel();
                mTimerForRetryTask = null;
            }

            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
            }

            if (mStagesQueue != null) {
                mStagesQueue.clear();
            }
        }
    }

    /**
     * Runs the integrity check and state write on the agent and then through relay, with no
     * GetAvaDst in front of the relay stages.
     */
    public void testDualIntegrityCheck() {
        renewStageQueue();

        mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorage(this));
        mStagesQueue.offer(new FotaStage_WriteState(this, 785));
        mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorageRelay(this));
        mStagesQueue.offer(new FotaStage_WriteStateRelay(this, 785));

        startPollStageQueue();
    }

    public LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerdst;
    }

    public void setAwsPeerDst(Dst awsPeerDst) {
        mAwsPeerdst = awsPeerDst;
    }

    public File getAgentFotaBinFile() {
        return mFotaAgentBinFile;
    }

    public File getPartnerFotaBinFile() {
        return mFotaPartnerBinFile;
    }

    public File getFotaFileSystemBinFile() {
        return mFotaFileSystemBinFile;
    }

    public FotaDualSettings getFotaDualSettings() {
        return mFotaDualSettings;
    }

    /**
     * Rebuilds the query flow that matches the last mode, so the app receives fresh state and
     * version information after a reconnect.
     */
    protected void queryAfterConnected() {
        gLogger.d(TAG, "queryAfterConnected()");
        if (mIsTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
    }

    /**
     * Each call opens a new stream and overwrites the field. A missing file is reported as an
     * EXCEPTION error and null is returned, and that null is passed straight into the stage being
     * configured.
     */
    public InputStream getFotaAgentInputStream() {
        try {
            mFotaAgentInputStream = new FileInputStream(mFotaAgentBinFile);
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,
                    FotaErrorEnum.EXCEPTION, e.getMessage());
            return null;
        }

        return mFotaAgentInputStream;
    }

    public InputStream getFotaPartnerInputStream() {
        try {
            mFotaPartnerInputStream = new FileInputStream(mFotaPartnerBinFile);
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,
                    FotaErrorEnum.EXCEPTION, e.getMessage());
            return null;
        }

        return mFotaPartnerInputStream;
    }

    /**
     * Opened when the file-system stages are configured, so setInputFile with role 2 must have set
     * mFotaFileSystemBinFile before that.
     */
    public InputStream getFotaFileSystemInputStream() {
        try {
            mFotaFileSystemInputStream = new FileInputStream(mFotaFileSystemBinFile);
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,
                    FotaErrorEnum.EXCEPTION, e.getMessage());
            return null;
        }

        return mFotaFileSystemInputStream;
    }

    /**
     * Narrows the recorded length to int, so a file of 3,000,000,000 bytes comes back negative.
     */
    public int getFotaFileSystemInputStreamSize() {
        return (int) mFotaFileSystemInputStreamSize;
    }

    public int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    /**
     * Any value other than ROM_START_ADDRESS clears the flag, so a later reasonable answer cancels
     * an earlier unreasonable one.
     */
    public void setFotaPartitionStartAddress(int fotaPartitionStartAddress) {
        mFotaPartitionStartAddress = fotaPartitionStartAddress;
        if (fotaPartitionStartAddress == ROM_START_ADDRESS) {
            mQueryAddressIsUnreasonable = true;
        } else {
            mQueryAddressIsUnreasonable = false;
        }
    }

    public int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }

    public byte getFotaStorageType() {
        return mAgentFotaStorageType;
    }

    public void setFotaStorageType(byte storageType) {
        mAgentFotaStorageType = storageType;
    }

    /**
     * Called with the agent's state and, in dual flows, with the partner's as well. 0x0211 swaps
     * the running query queue for a commit; 0x0101 either asks for a file-system restore or
     * appends a write of state 0xFFFF, which runs right after the current query stage; every other
     * value offers StartFota.
     */
    protected void handleQueriedStates(int state) {
        gLogger.d(TAG, "handleQueriedStates()");
        gLogger.d(TAG, "queryState = " + state);

        switch (state) {
            case 0xFFFF:
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                break;

            case 0x0101:
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);

                if (mIsNeedToUpdateFileSystem) {
                    gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                } else {
                    // The queue is still live because the state-query stage is running, so this
                    // stage is polled as soon as that one completes.
                    mStagesQueue.offer(new FotaStage_WriteState(this, 0xFFFF));
                }
                break;

            case 0x0211:
                startSingleCommit();
                break;

            default:
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                break;
        }
    }

    /**
     * The first check can offer StartFota, and the branches below can offer it again: with flash
     * allowed and only one side at 0x0101, listeners get StartFota twice.
     */
    protected void handleTwsQueriedStates() {
        gLogger.d(TAG, "handleTwsQueriedStates()");

        if (mIsFlashOperationAllowed) {
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        }

        if (mAgentFotaState == 0x0101 &&
                mPartnerFotaState == 0x0101) {
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
        } else if (mAgentFotaState == 0x0101 ||
                mPartnerFotaState == 0x0101) {
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        } else if (mAgentFotaState == 0x0311 &&
                mPartnerFotaState == 0x0311) {
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.TwsCommit);

            startTwsCommit();
        } else {
            if (mIsFlashOperationAllowed) {
                gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
            }
        }
    }

    /**
     * Static, so one flag covers every manager. It is set by startPollStageQueue and cleared on
     * flow completion, host error and unexpected disconnect.
     */
    static boolean mIsBusy;

    public static boolean isBusy() {
        return mIsBusy;
    }

    /**
     * Drains the current queue into a new one and keeps the order, leaving out every stage that
     * contains() finds in the current stage's skip list, which means matching follows the stages'
     * equals. The old queue is empty afterwards.
     */
    Queue<ILorvevelFotaStage> reGenStageQueue(ILorvevelFotaStage.SKIP_TYPE skipType) {
        Queue<ILorvevelFotaStage> newQueue = new ConcurrentLinkedQueue<>();

        LinkedList<FotaStage> stagesForSkip = mCurrentStage.getStagesForSkip(skipType);

        while (mStagesQueue.size() > 0) {
            ILorvevelFotaStage iLorvevelFotaStage = mStagesQueue.poll();

            if (stagesForSkip.contains(iLorvevelFotaStage)) {
                continue;
            }

            newQueue.add(iLorvevelFotaStage);
        }

        return newQueue;
    }

    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex, ILorvevelFotaStage stage, int completedSize, int totalSize) {
        // Overall percentage is (completed stages + fraction of the current stage) × 100 / total.
        // With 20 stages, 5 done and 30 of 120 commands done, the fraction is 0.25 and the log
        // shows 5.25 × 100 / 20 = 26; listeners get the raw counts, not the percentage.
        float cmdProgess = (float) completedSize / totalSize;

        Log.d(TAG, "over-all progress: " + (int) (((mCompletedStageCount + cmdProgess) * 100) / mTotalStageCount));

        gLorvevel1562FotaListenerMgr.onProgressUpdated(stage.getClass().getSimpleName(), mCompletedStageCount, mTotalStageCount, completedSize, totalSize);
    }

    /**
     * The completed count is reset only when an old queue existed; mTotalStageCount is left for
     * startPollStageQueue or startSingleCommit to set.
     */
    protected void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mCompletedStageCount = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * The two state bytes are little-endian: {0x11, 0x02} gives 0x0211, and handleQueriedStates
     * then starts a single commit. The version reported alongside comes from the GetVersion stage
     * queued earlier in the same query.
     */
    public void setAgentFotaState(byte[] state) {
        mStrAgentStateEnum = Converter.byte2HerStrReverse(state);
        gLogger.d(TAG, "RACE_FOTA_QUERY_STATE resp state: " + mStrAgentStateEnum);
        mAgentFotaState = (((state[1] & 0xFF) << 8) | (state[0] & 0xFF));

        notifySingleFotaInfo(mStrAgentStateEnum, mAgentVersion);

        handleQueriedStates(mAgentFotaState);
    }

    private void notifySingleFotaInfo(String agentFotaState, String agentVersion) {
        mSingleFotaInfo.agentFotaState = agentFotaState;
        mSingleFotaInfo.agentVersion = agentVersion;
        gLorvevel1562FotaListenerMgr.onSingleFotaInfoUpdated(mSingleFotaInfo);
    }

    /**
     * The version bytes are turned into a hex string without spaces and then back into ASCII text.
     */
    public void setAgentVersion(byte[] version) {
        String hexStr = Converter.byte2HexStr(version).replace(" ", "");
        mAgentVersion = Converter.hexStrToAsciiStr(hexStr);
    }

    /**
     * The long form needs at least 49 bytes: 6 build bytes, 3 date bytes, 20 for the company and
     * 20 for the model. The year byte is added to 2000, and the date bytes are signed, so any byte
     * of 0x80 or above prints as negative. Arrays of 20 bytes or fewer are taken whole as the
     * model name.
     */
    public void setAgentFwInfo(byte[] version) {

        if (version.length > 20) {
            byte[] buildVer = new byte[6];
            System.arraycopy(version, 0, buildVer, 0, buildVer.length);
            byte[] releaseDate = new byte[3];
            System.arraycopy(version, buildVer.length, releaseDate, 0, releaseDate.length);
            byte[] companyName = new byte[20];
            System.arraycopy(version, buildVer.length + releaseDate.length, companyName, 0, companyName.length);
            byte[] modelName = new byte[20];
            System.arraycopy(version, buildVer.length + releaseDate.length + companyName.length, modelName, 0, modelName.length);

            String hexStr = Converter.byte2HexStr(companyName).replace(" ", "");
            mSingleFotaInfo.agentCompanyName = Converter.hexStrToAsciiStr(hexStr);
            hexStr = Converter.byte2HexStr(modelName).replace(" ", "");
            mSingleFotaInfo.agentModelName = Converter.hexStrToAsciiStr(hexStr);
            mSingleFotaInfo.agentReleaseDate = (releaseDate[0] + 2000) + "/" + releaseDate[1]
                    + "/" + releaseDate[2];
        } else {
            String hexStr = Converter.byte2HexStr(version).replace(" ", "");
            mSingleFotaInfo.agentModelName = Converter.hexStrToAsciiStr(hexStr);
        }
    }

    public void setAgentAudioChannel(byte audioChannel) {
        mAgentAudioChannel = audioChannel;
    }

    /**
     * Replaces any earlier value under the same tag; a null tag or value throws
     * NullPointerException, because ConcurrentHashMap rejects nulls.
     */
    public void addReadNvKeyEvent(String readTag, byte[] value, boolean isAgent) {
        if (isAgent) {
            if (mAgentReadNvkeyMap == null) {
                mAgentReadNvkeyMap = new ConcurrentHashMap<>();
            }

            if (mAgentReadNvkeyMap.containsKey(readTag)) {
                mAgentReadNvkeyMap.remove(readTag);
            }
            mAgentReadNvkeyMap.put(readTag, value);
        } else {
            if (mPartnerReadNvkeyMap == null) {
                mPartnerReadNvkeyMap = new ConcurrentHashMap<>();
            }

            if (mPartnerReadNvkeyMap.containsKey(readTag)) {
                mPartnerReadNvkeyMap.remove(readTag);
            }
            mPartnerReadNvkeyMap.put(readTag, value);
        }
    }

    /**
     * Creates the map even when only removing, so later lookups find an empty map instead of null.
     */
    public void removeReadNvKeyEvent(String readTag, boolean isAgent) {
        if (isAgent) {
            if (mAgentReadNvkeyMap == null) {
                mAgentReadNvkeyMap = new ConcurrentHashMap<>();
            }

            if (mAgentReadNvkeyMap.containsKey(readTag)) {
                mAgentReadNvkeyMap.remove(readTag);
            }
        } else {
            if (mPartnerReadNvkeyMap == null) {
                mPartnerReadNvkeyMap = new ConcurrentHashMap<>();
            }

            if (mPartnerReadNvkeyMap.containsKey(readTag)) {
                mPartnerReadNvkeyMap.remove(readTag);
            }
        }
    }

    /**
     * Returns null both when the tag is absent and when no map has been created yet.
     */
    public byte[] getReadNvKeyEvent(String readTag, boolean isAgent) {
        if (isAgent) {
            if (mAgentReadNvkeyMap != null && mAgentReadNvkeyMap.containsKey(readTag)) {
                return mAgentReadNvkeyMap.get(readTag);
            }
        } else {
            if (mPartnerReadNvkeyMap != null && mPartnerReadNvkeyMap.containsKey(readTag)) {
                return mPartnerReadNvkeyMap.get(readTag);
            }
        }

        return null;
    }

    /**
     * Order matters. handleQueriedStates runs on the partner state first and may replace or extend
     * the queue. notifySingleFotaInfo then stores the partner's state and version into
     * mSingleFotaInfo's agent fields, and the dual info and the joint decision come last.
     */
    public void setClientFotaState(byte[] state) {
        mPartnerFotaState = Converter.bytesToU16(state[1], state[0]);
        mStrPartnerStateEnum = Converter.byte2HerStrReverse(state);

        handleQueriedStates(mPartnerFotaState);
        notifySingleFotaInfo(mStrPartnerStateEnum, mClientVersion);
        notifyDualFotaInfo();
        handleTwsQueriedStates();
    }

    /**
     * The agent's company, model and date are copied from mSingleFotaInfo, where setAgentFwInfo
     * stored them; setPartnerFwInfo writes the partner fields of mDualFotaInfo directly.
     */
    private void notifyDualFotaInfo() {
        mDualFotaInfo.agentFotaState = mStrAgentStateEnum;
        mDualFotaInfo.partnerFotaState = mStrPartnerStateEnum;

        mDualFotaInfo.agentVersion = mAgentVersion;
        mDualFotaInfo.partnerVersion = mClientVersion;

        mDualFotaInfo.agentAudioChannelSetting = mAgentAudioChannel;
        mDualFotaInfo.partnerAudioChannelSetting = mClientAudioChannel;

        mDualFotaInfo.agentCompanyName = mSingleFotaInfo.agentCompanyName;
        mDualFotaInfo.agentModelName = mSingleFotaInfo.agentModelName;
        mDualFotaInfo.agentReleaseDate = mSingleFotaInfo.agentReleaseDate;

        gLorvevel1562FotaListenerMgr.onDualFotaInfoUpdated(mDualFotaInfo);
    }

    public void setPartnerVersion(byte[] version) {
        String hexStr = Converter.byte2HexStr(version).replace(" ", "");
        mClientVersion = Converter.hexStrToAsciiStr(hexStr);
    }

    /**
     * Same layout as setAgentFwInfo, including the 49-byte minimum for the long form, but the
     * results go straight into mDualFotaInfo.
     */
    public void setPartnerFwInfo(byte[] version) {
        if (version.length > 20) {
            byte[] buildVer = new byte[6];
            System.arraycopy(version, 0, buildVer, 0, buildVer.length);
            byte[] releaseDate = new byte[3];
            System.arraycopy(version, buildVer.length, releaseDate, 0, releaseDate.length);
            byte[] companyName = new byte[20];
            System.arraycopy(version, buildVer.length + releaseDate.length, companyName, 0, companyName.length);
            byte[] modelName = new byte[20];
            System.arraycopy(version, buildVer.length + releaseDate.length + companyName.length, modelName, 0, modelName.length);

            String hexStr = Converter.byte2HexStr(companyName).replace(" ", "");
            mDualFotaInfo.partnerCompanyName = Converter.hexStrToAsciiStr(hexStr);
            hexStr = Converter.byte2HexStr(modelName).replace(" ", "");
            mDualFotaInfo.partnerModelName = Converter.hexStrToAsciiStr(hexStr);
            mDualFotaInfo.partnerReleaseDate = (releaseDate[0] + 2000) + "/" + releaseDate[1]
                    + "/" + releaseDate[2];
        } else {
            String hexStr = Converter.byte2HexStr(version).replace(" ", "");
            mDualFotaInfo.partnerModelName = Converter.hexStrToAsciiStr(hexStr);
        }
    }

    public void setPartnerAudioChannel(byte audioChannel) {
        mClientAudioChannel = audioChannel;
    }

    public void setFlashOperationAllowed(boolean isAllowed) {
        mIsFlashOperationAllowed = isAllowed;
    }

    public void setFotaPartitionLength(int partitionLength) {
        mFotaPartitionLength = partitionLength;
    }

    /**
     * Only a null path or a role outside 0 to 2 fails. A missing file still returns true, because
     * File.length() gives 0, and the error shows up only when the matching input-stream getter
     * opens it.
     */
    protected boolean setInputFile(String binPath, int roleID) {
        gLogger.d(TAG, "setInputFile()");
        gLogger.d(TAG, "filePath= " + binPath);
        gLogger.d(TAG, "type= " + roleID);

        boolean isSucceeded = false;

        if (null == binPath) {
            gLogger.e(TAG, "filePath is null");
            return false;
        }

        // 0: agent bin, 1: partner bin, 2: file system bin
        if (roleID < 0 || roleID > 2) {
            return isSucceeded;
        }

        isSucceeded = true;

        if (roleID == 0) {
            gLogger.d(TAG, "fota Agent bin: " + binPath);
            mFotaAgentBinFile = new File(binPath);
            mFotaAgentInputStreamSize = mFotaAgentBinFile.length();
            gLogger.d(TAG, "fota Agent bin size: " + mFotaAgentInputStreamSize);
        } else if (roleID == 1) {
            gLogger.d(TAG, "fota Partner bin: " + binPath);
            mFotaPartnerBinFile = new File(binPath);
            mFotaPartnerInputStreamSize = mFotaPartnerBinFile.length();
            gLogger.d(TAG, "fota Partner bin size: " + mFotaPartnerInputStreamSize);
        } else {
            gLogger.d(TAG, "fota file system bin: " + binPath);
            mFotaFileSystemBinFile = new File(binPath);
            mFotaFileSystemInputStreamSize = mFotaFileSystemBinFile.length();
            gLogger.d(TAG, "fota file system bin size: " + mFotaFileSystemInputStreamSize);
        }

        return isSucceeded;
    }

    /**
     * Listeners are told right away; the flag itself is used the next time handleQueriedStates
     * sees state 0x0101.
     */
    public void setNeedToUpdateFileSystem(boolean isNeedToUpdate) {
        mIsNeedToUpdateFileSystem = isNeedToUpdate;

        gLogger.d(TAG, "mIsNeedToUpdateFileSystem = " + mIsNeedToUpdateFileSystem);
        gLorvevel1562FotaListenerMgr.onFileSystemTypeReceived(mIsNeedToUpdateFileSystem);
    }

    /**
     * The queue must hold at least one stage. Starting the first stage lets it send its own
     * commands, and no response timer is armed here.
     */
    protected void startPollStageQueue() {
        mIsBusy = true;

        mTotalStageCount = mStagesQueue.size();
        mCompletedStageCount = 0;

        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    public void addListener(String tag, Lorvevel1562FotaListener listener) {
        gLorvevel1562FotaListenerMgr.addListener(tag, listener);
    }

    public void removeListener(String tag) {
        gLorvevel1562FotaListenerMgr.removeListener(tag);
    }

    public String findErrorMsg(int enumIndex) {
        FotaErrorEnum[] fotaErrorEnums = FotaErrorEnum.values();
        if (enumIndex < fotaErrorEnums.length)
            return FotaErrorMsg.findErrorMsg(fotaErrorEnums[enumIndex]);

        return "Unknown Error";
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }


    protected boolean isBackgroundMode() {
        return mBackgroundMode;
    }

    public void setBackgroundMode(boolean enable) {
        mBackgroundMode = enable;
    }

    public void setSmartPhoneBleInfo(byte[] bleAddr, byte bleAddrType) {
        mSmartPhoneBleAddr = bleAddr;
        mSmartPhoneBleAddrType = bleAddrType;
    }

    /**
     * The default 6-second wait applies once a stage has sent all its commands; after a reconnect
     * onHostInitialized uses 2 seconds.
     */
    public void startRspTimer() {
        startRspTimer(6000);
    }

    public void startRspTimer(int delayRestartFrame) {
        gLogger.d(TAG, "startRspTimer");
        // Stopping both timers first keeps at most one timeout pending; each call creates a new
        // Timer, with its own thread, for a single RetryTask.
        synchronized (mFlowLock) {
            stopRspRelatedTimer();

            gLogger.d(TAG, "new mTimerForRspTimeout");
            mTimerForRspTimeout = new Timer();
            mTimerForRspTimeout.schedule(new RetryTask(), delayRestartFrame);
        }
    }

    /**
     * Cancels and nulls whichever timers exist; the packet handler calls it as soon as it accepts
     * a reply.
     */
    void stopRspRelatedTimer() {
        gLogger.d(TAG, "stopRspRelatedTimer");
        synchronized (mFlowLock) {
            if (mTimerForRetryTask != null) {
                mTimerForRetryTask.cancel();
                mTimerForRetryTask = null;
                gLogger.d(TAG, "mTimerForRetryTask.cancel()");
            }

            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
                gLogger.d(TAG, "mTimerForRspTimeout.cancel()");
            }
        }
    }

    /**
     * Runs on the Timer thread without taking mFlowLock. It unlocks the scheduler before any
     * check, and it does not re-arm the timer itself.
     */
    class RetryTask extends TimerTask {
        @Override
        public void run() {
            mAbstractHost.unlockScheduler("LorvevelFOTA");

            if (!mAbstractHost.isOpened()) {
                return;
            }

            gLogger.d(TAG, "start to check cmds need retry");
            if (mCurrentStage == null) {
                return;
            }

            // Once retries are used up, the commit flag is cleared so that a later disconnect is
            // reported instead of reopening the host.
            if (mCurrentStage.isRetryUpToLimit()) {
                FotaStage.gIsDoingCommit = false;
                gLorvevel1562FotaListenerMgr.notifyAppListenerError(
                        mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode());
            } else {
                mCurrentStage.prePoolCmdQueue();
            }
        }

    }

    /**
     * The battery is read before the DSP is suspended. The suspend happens only in foreground
     * mode, matching the resume that the cancel methods queue.
     */
    private void configAgentReady() {
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        if (!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_SuspendDsp(this));
        }
    }

    /**
     * GetAvaDst comes first, so the relayed battery read and suspend follow it.
     */
    private void configPartnerReady() {
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        if (!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_SuspendDspRelay(this));
        }
    }

    /**
     * The input stream is opened now, at configuration time. The skip wiring lets the erase-status
     * stage drop compare, or compare and erase, and lets compare drop erase, or erase and write.
     * For example, All_stages from compare leaves lock followed by the file-system compare.
     */
    private void configUpdateAgentFileSystemStages() {
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, createQueryFileSystemPartitionInfo()));

        FotaStage_13_GetEraseStatus getEraseStatus = new FotaStage_13_GetEraseStatus(this, getFotaFileSystemInputStream());
        FotaStage_14_ComparePartition comparePartition = new FotaStage_14_ComparePartition(this);
        FotaStage_01_Lock_Unlock lock = new FotaStage_01_Lock_Unlock(this, false);
        FotaStage_11_EraseFlashPartition eraseFlashPartition = new FotaStage_11_EraseFlashPartition(this);
        FotaStage_12_WriteFlash writeFlash = new FotaStage_12_WriteFlash(this);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, writeFlash);

        byte[] values = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_00_FotaStart(this, values));

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(lock);
        mStagesQueue.offer(eraseFlashPartition);
        mStagesQueue.offer(writeFlash);
        mStagesQueue.offer(new FotaStage_15_ComparePartitionFS(this, mFotaFileSystemBinFile));
    }

    /**
     * Same skip wiring as the file-system stages, with a transaction start, an integrity check and
     * a final state write added. That state is 0x0311 for the dual flow and 0x0211 for a single
     * update; a later query reading 0x0211 commits through startSingleCommit, and 0x0311 on both
     * sides commits through startTwsCommit.
     */
    private void configUpdateAgentFotaPartitionStages(boolean isSetStorage) {
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, createQueryFotaPartitionInfo()));

        FotaStage_13_GetEraseStatus getEraseStatus = new FotaStage_13_GetEraseStatus(this, getFotaAgentInputStream());
        FotaStage_14_ComparePartition comparePartition = new FotaStage_14_ComparePartition(this);
        FotaStage_01_Lock_Unlock lock = new FotaStage_01_Lock_Unlock(this, false);
        FotaStage_01_StartTranscation startTranscation = new FotaStage_01_StartTranscation(this);
        FotaStage_11_EraseFlashPartition eraseFlashPartition = new FotaStage_11_EraseFlashPartition(this);
        FotaStage_12_WriteFlash writeFlash = new FotaStage_12_WriteFlash(this);
        FotaStage_04_CheckIntegrityStorage checkIntegrity = new FotaStage_04_CheckIntegrityStorage(this);
        FotaStage_WriteState barrierInfo;
        if (isSetStorage) {
            barrierInfo = new FotaStage_WriteState(this, 0x0311);
        } else {
            barrierInfo = new FotaStage_WriteState(this, 0x0211);
        }
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, writeFlash);

        byte[] values = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_00_FotaStart(this, values));

        mStagesQueue.offer(startTranscation);
        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(lock);
        mStagesQueue.offer(eraseFlashPartition);
        mStagesQueue.offer(writeFlash);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(barrierInfo);
    }

    /**
     * Relay mirror of the agent file-system stages, preceded by GetAvaDst and with the same skip
     * wiring.
     */
    protected void configUpdatePartnerFileSystemStages() {
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));

        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, createQueryFileSystemPartitionInfo()));

        FotaStage_23_GetEraseStatusRelay getEraseStatus = new FotaStage_23_GetEraseStatusRelay(this, getFotaFileSystemInputStream());
        FotaStage_24_ComparePartitionRelay comparePartition = new FotaStage_24_ComparePartitionRelay(this);
        FotaStage_01_Lock_UnlockRelay lock = new FotaStage_01_Lock_UnlockRelay(this, false);
        FotaStage_21_EraseFlashPartitionRelay eraseFlashPartition = new FotaStage_21_EraseFlashPartitionRelay(this);
        FotaStage_22_WriteFlashRelay writeFlash = new FotaStage_22_WriteFlashRelay(this);

        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, writeFlash);

        byte[] values = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_00_FotaStartRelay(this, values));

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(lock);
        mStagesQueue.offer(eraseFlashPartition);
        mStagesQueue.offer(writeFlash);
        mStagesQueue.offer(new FotaStage_25_ComparePartitionFSRelay(this, mFotaFileSystemBinFile));
    }

    /**
     * Relay mirror of the agent fota stages; the final state write is always 0x0311 here, for
     * single partner updates as well.
     */
    protected void configUpdatePartnerFotaPartitionStages() {
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));

        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, createQueryFotaPartitionInfo()));

        FotaStage_23_GetEraseStatusRelay getEraseStatus = new FotaStage_23_GetEraseStatusRelay(this, getFotaPartnerInputStream());
        FotaStage_24_ComparePartitionRelay comparePartition = new FotaStage_24_ComparePartitionRelay(this);
        FotaStage_01_Lock_UnlockRelay lock = new FotaStage_01_Lock_UnlockRelay(this, false);
        FotaStage_01_StartTranscationRelay startTranscation = new FotaStage_01_StartTranscationRelay(this);
        FotaStage_21_EraseFlashPartitionRelay eraseFlashPartition = new FotaStage_21_EraseFlashPartitionRelay(this);
        FotaStage_22_WriteFlashRelay writeFlash = new FotaStage_22_WriteFlashRelay(this);
        FotaStage_04_CheckIntegrityStorageRelay checkIntegrity = new FotaStage_04_CheckIntegrityStorageRelay(this);
        FotaStage_WriteStateRelay barrierInfo = new FotaStage_WriteStateRelay(this, 0x0311);

        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, comparePartition);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, eraseFlashPartition);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, writeFlash);

        byte[] values = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_00_FotaStartRelay(this, values));

        mStagesQueue.offer(startTranscation);
        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(lock);
        mStagesQueue.offer(eraseFlashPartition);
        mStagesQueue.offer(writeFlash);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(barrierInfo);
    }

    private void startUpdateDualFileSystemPartition(String binPath, boolean isNeedSetStorage) {
        // The return value of setInputFile is not checked; the file must be recorded before
        // configUpdate*FileSystemStages opens its stream.
        setInputFile(binPath, 2);

        renewStageQueue();

        configAgentReady();

        configPartnerReady();

        configUpdateAgentFileSystemStages();

        configUpdatePartnerFileSystemStages();

        // After both file systems are written, the partner-first order is kept: transaction start,
        // then stop with 0x04, and finally one dual reset.
        mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));

        byte[] values = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_06_StopRelay(this, values, (byte) 0x04));
        mStagesQueue.offer(new FotaStage_06_Stop(this, values, (byte) 0x04));

        mStagesQueue.offer(new FotaStageDualReset(this));

        startPollStageQueue();
    }

    private void startUpdateDualFotaPartition(String agentBinPath, String partnerBinPath) {
        // setInputFile runs right before each side's configuration because that configuration
        // opens the bin stream immediately. The end phase reads the batteries again and then stops
        // and commits the partner before the agent.
        renewStageQueue();

        configAgentReady();

        configPartnerReady();

        setInputFile(agentBinPath, 0);

        configUpdateAgentFotaPartitionStages(true);

        setInputFile(partnerBinPath, 1);

        configUpdatePartnerFotaPartitionStages();

        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));

        byte[] values_client_boot = {(byte) 0xFF};

        mStagesQueue.offer(new FotaStage_06_StopRelay(this, values_client_boot, (byte) 0x04));
        mStagesQueue.offer(new FotaStage_06_Stop(this, values_client_boot, (byte) 0x04));

        mStagesQueue.offer(new FotaStage_05_CommitRelay(this));
        mStagesQueue.offer(new FotaStage_05_Commit(this));

        startPollStageQueue();
    }

    private boolean startUpdateSingleFileSystemPartition(String binPath, boolean isNeedSetStorage,
                                                         byte partnerType) {
        gLogger.d(TAG, "startUpdateSingleFileSystemPartition()");

        // A failed file setup returns before the queue is renewed. Agent and partner paths mirror
        // each other and end in a detach reset; any other id leaves the queue empty.
        if (!setInputFile(binPath, 2)) {
            return false;
        }

        renewStageQueue();

        if (partnerType == AgentPartnerEnum.AGENT.getId()) {
            configAgentReady();
            configUpdateAgentFileSystemStages();
            mStagesQueue.offer(new FotaStage_01_StartTranscation(this));

            byte[] values_client_boot = {(byte) 0xFF};

            mStagesQueue.offer(new FotaStage_06_Stop(this, values_client_boot, (byte) 0x04));
            mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        }

        if (partnerType == AgentPartnerEnum.PARTNER.getId()) {
            configPartnerReady();
            configUpdatePartnerFileSystemStages();
            mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));

            byte[] values_client_boot = {(byte) 0xFF};

            mStagesQueue.offer(new FotaStage_06_StopRelay(this, values_client_boot, (byte) 0x04));
            mStagesQueue.offer(new FotaStage_05_DetachResetRelay(this));
        }

        startPollStageQueue();

        return true;
    }

    private boolean startUpdateSingleFotaPartition(String binPath, byte partnerType) {
        gLogger.d(TAG, "startUpdateSingleFotaPartition()");

        // The agent path ends with a commit after writing 0x0211, and the partner path ends with a
        // relayed commit after writing 0x0311.
        if (!setInputFile(binPath, partnerType)) {
            return false;
        }

        renewStageQueue();

        if (partnerType == AgentPartnerEnum.AGENT.getId()) {
            configAgentReady();
            configUpdateAgentFotaPartitionStages(false);

            mStagesQueue.offer(new FotaStage_00_GetBattery(this));

            byte[] values_client_boot = {(byte) 0xFF};
            mStagesQueue.offer(new FotaStage_06_Stop(this, values_client_boot, (byte) 0x04));
            mStagesQueue.offer(new FotaStage_05_Commit(this));
        }

        if (partnerType == AgentPartnerEnum.PARTNER.getId()) {
            configPartnerReady();
            configUpdatePartnerFotaPartitionStages();

            mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));

            byte[] values_client_boot = {(byte) 0xFF};
            mStagesQueue.offer(new FotaStage_06_StopRelay(this, values_client_boot, (byte) 0x04));
            mStagesQueue.offer(new FotaStage_05_CommitRelay(this));
        }

        startPollStageQueue();

        return true;
    }

    protected void startTwsCommit() {
        gLogger.d(TAG, "startTwsCommit");

        // Called from handleTwsQueriedStates while the query queue is still running; renewing it
        // here replaces the remaining query stages with the battery checks and the partner-first
        // commit.
        renewStageQueue();

        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_05_CommitRelay(this));
        mStagesQueue.offer(new FotaStage_05_Commit(this));

        startPollStageQueue();
    }

    /**
     * This starts the queue directly instead of through startPollStageQueue, so mIsBusy keeps its
     * current value. Because it is called from handleQueriedStates, it replaces the queue of the
     * query flow that is running.
     */
    public void startSingleCommit() {
        gLogger.d(TAG, "startSingleCommit");

        renewStageQueue();

        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_05_Commit(this));

        // renewStageQueue has already zeroed the completed count, because a query queue existed,
        // so progress restarts over these two stages.
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    /**
     * Each NV entry gets a reclaim sized to its value length, cast to short, so lengths above
     * 32767 wrap negative. An empty path returns false before the queue is touched, a file that
     * can't be parsed after it, with nothing sent.
     */
    private boolean startUpdateSingleNvr(String nvrBinFilePath, byte partnerType) {
        gLogger.d(TAG, "startUpdateSingleNvr");

        if (nvrBinFilePath == null || nvrBinFilePath.isEmpty()) {
            gLogger.e(TAG, "nvrBinFilePath is invalid");
            return false;
        }

        renewStageQueue();

        NvrBinParser parser = new NvrBinParser(nvrBinFilePath);
        parser.startParse();
        List<NvrDescriptor> nvrList = parser.getListNvrDescriptor();
        FotaStage reclaimNvkey;
        FotaStage writeNV;

        // Each entry gets a reclaim before its write for the selected role. The final detach reset
        // is the relay version only for the partner id; any other id gets the agent's version.
        if (nvrList != null) {
            if (!isBackgroundMode()) {
                mStagesQueue.offer(new FotaStage_SuspendDsp(this));
            }

            for (NvrDescriptor nvr : nvrList) {
                if (partnerType == AgentPartnerEnum.AGENT.getId()) {
                    reclaimNvkey = new FotaStage_ReclaimNvkey(this, (short) nvr.getNvValue().length);
                    mStagesQueue.offer(reclaimNvkey);
                    writeNV = new FotaStage_WriteNV(this, nvr.getNvKey(), nvr.getNvValue());
                    mStagesQueue.offer(writeNV);
                }

                if (partnerType == AgentPartnerEnum.PARTNER.getId()) {
                    reclaimNvkey = new FotaStage_ReclaimNvkeyRelay(this, (short) nvr.getNvValue().length);
                    mStagesQueue.offer(reclaimNvkey);
                    writeNV = new FotaStage_WriteNVRelay(this, nvr.getNvKey(), nvr.getNvValue());
                    mStagesQueue.offer(writeNV);
                }
            }
            mStagesQueue.offer(partnerType == AgentPartnerEnum.PARTNER.getId()
                    ? new FotaStage_05_DetachResetRelay(this) : new FotaStage_05_DetachReset(this));
        } else {
            return false;
        }

        startPollStageQueue();

        return true;
    }

    private void startUpdateDualNvr(String agentNvrBinPath, String partnerNvrBinPath) {
        // Either empty path returns silently, without any notification or change to the queue.
        if (agentNvrBinPath == null || agentNvrBinPath.isEmpty()) {
            return;
        }

        if (partnerNvrBinPath == null || partnerNvrBinPath.isEmpty()) {
            return;
        }

        renewStageQueue();

        // GetAvaDst is always queued first. Each list that fails to parse is skipped on its own,
        // and the resets run partner first, each only when its list parsed; if neither parses, the
        // flow fetches the peer destination and completes.
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        NvrBinParser nvrBinParser = new NvrBinParser(agentNvrBinPath);
        nvrBinParser.startParse();
        List<NvrDescriptor> agentNvrList = nvrBinParser.getListNvrDescriptor();
        FotaStage reclaimNvkey;
        FotaStage writeNV;

        if (agentNvrList != null) {
            if (!isBackgroundMode()) {
                mStagesQueue.offer(new FotaStage_SuspendDsp(this));
            }

            for (NvrDescriptor nvr : agentNvrList) {
                reclaimNvkey = new FotaStage_ReclaimNvkey(this, (short) nvr.getNvValue().length);
                mStagesQueue.offer(reclaimNvkey);
                writeNV = new FotaStage_WriteNV(this, nvr.getNvKey(), nvr.getNvValue());
                mStagesQueue.offer(writeNV);
            }
        }

        nvrBinParser = new NvrBinParser(partnerNvrBinPath);
        nvrBinParser.startParse();
        List<NvrDescriptor> partnerNvrList = nvrBinParser.getListNvrDescriptor();

        if (partnerNvrList != null) {
            if (!isBackgroundMode()) {
                mStagesQueue.offer(new FotaStage_SuspendDspRelay(this));
            }

            for (NvrDescriptor nvr : partnerNvrList) {
                reclaimNvkey = new FotaStage_ReclaimNvkeyRelay(this, (short) nvr.getNvValue().length);
                mStagesQueue.offer(reclaimNvkey);
                writeNV = new FotaStage_WriteNVRelay(this, nvr.getNvKey(), nvr.getNvValue());
                mStagesQueue.offer(writeNV);
            }
        }

        if (partnerNvrList != null) {
            mStagesQueue.offer(new FotaStage_05_DetachResetRelay(this));
        }

        if (agentNvrList != null) {
            mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        }

        startPollStageQueue();
    }
}
