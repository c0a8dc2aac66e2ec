/*
 * Drives a firmware-over-the-air update for one device or a two-earbud TWS pair on top of the base
 * FOTA manager, and reports to app listeners through the LorvevelFotaExListenerMgr instance.
 * start() resets the per-run state and either calls queryAfterConnected() at once on an existing
 * link or first opens an SPP or GATT connection. The overridden queried-state hooks choose the
 * next action. notifySingleAction or notifyDualAction then records that action and, one second
 * later on the main looper, starts the update with the matching image path. Stage command counts
 * are folded into one overall percentage per side, and a runnable kept in mOnQueueDone reports
 * completion or cancel once the stage queue ends.
 */
package com.lorvevel.libfota;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.util.HashMap;

/**
 * Each instance registers its inner listener with the base manager under TAG in the constructor,
 * and the listener stays attached until destroy() removes it under the same key.
 */
public class LorvevelFotaMgrEx extends Lorvevel1562FotaMgr {
    private static final String TAG = "LorvevelFotaMgrEx";

    //---------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------
    private String mRightFilePath;
    /**
     * mRightFilePath is the only firmware image a single-device update uses. mLeftFilePath is null
     * after the one-image setFilePath, and a dual StartFota then returns without starting, because
     * both paths must be non-null. All three paths are cleared on FotaComplete.
     */
    private String mLeftFilePath;
    /**
     * Image used instead of the firmware paths while the acting action is RestoreNewFileSystem; in
     * dual mode it goes to both sides.
     */
    private String mFileSystemPath;

    /**
     * Starts as start()'s isRightSide and is overwritten whenever dual info arrives. When true,
     * notifyDualAction passes the right image as the first argument of startDualFota; otherwise
     * the left image goes first.
     */
    private boolean mIsAgentRightSide;


    /**
     * Percentage band a stage takes in overall progress: Start is where the band begins and
     * TotalProgress is its width. A negative Start means the stage reports no progress.
     */
    class StartPortion{
        int Start;
        int TotalProgress;

        public StartPortion(int start, int totalProgress) {
            Start = start;
            TotalProgress = totalProgress;
        }
    }


    //---------------------------------------------------------------
    // Variables - Listener and Command Actions
    //---------------------------------------------------------------
    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr;
    /**
     * UNKNOWN when no action is recorded. The queried-state handlers read it to tell a finished
     * restore from a fresh start, and progress is forwarded only while it or mActingSingleAction
     * names an update, restore or commit.
     */
    private FotaDualActionEnum mActingDualAction;
    private FotaSingleActionEnum mActingSingleAction;
    // Run when the running stage queue has finished: the report of a finished update or of a cancel.
    private Runnable mOnQueueDone;


    //---------------------------------------------------------------
    // Lorvevel1562FotaListener
    //---------------------------------------------------------------
    Lorvevel1562FotaListener mLorvevel1562FotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void onBatteryStatusReceived(byte partnerId, int batteryStatus) {

        }

        @Override
        public void onProgressUpdated(String stage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount) {

        }

        @Override
        public void notifyCompleted(String msg) {
            // The runnable is cleared before it runs, so a repeated completion does not report
            // twice, while a runnable stored during the run is kept.
            Runnable done = mOnQueueDone;
            mOnQueueDone = null;
            if (done != null) done.run();
        }

        @Override
        public void notifyError(int stageEnum, int errorEnum, String msg) {
            // Only errors, interruptions, single-action updates and the end of a queue are
            // acted on. The other callbacks are ignored here.
            gLorvevelFotaExListenerMgr.notifyError(stageEnum, errorEnum);

        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaInfo) {

        }

        @Override
        public void notifyInterrupted(String msg) {
            // An interruption is reported to app listeners as the INTERRUPTED error, without the
            // message.
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);

        }

        @Override
        public void notifyStatus(String msg) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean isNvKey) {

        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum singleActionEnum) {
            // An action announced by the base manager takes the same path as the queried-state
            // handlers, so it is recorded and startSingleFota is scheduled one second later.
            notifySingleAction(singleActionEnum);
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo dualInfo) {
            // The agent's audio channel (0 left, 1 right) says which image is the agent's.
            mIsAgentRightSide = dualInfo.agentAudioChannelSetting == 1;
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaDualActionEnum) {

        }
    };

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------
    public LorvevelFotaMgrEx(String address, LorvevelLinker lorvevelLinker, LinkParam linkParam) {
        // The action fields are set to UNKNOWN and mLinkParam is stored before the inner listener
        // is registered.
        super(address, lorvevelLinker);
        // App listeners are held by the instance from getInstance(), not by this object, so the
        // add and remove methods below only forward to it.
        gLorvevelFotaExListenerMgr = LorvevelFotaExListenerMgr.getInstance();
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
        mLinkParam = linkParam;
        addListener(TAG, mLorvevel1562FotaListener);
    }

    public void start(LinkParam linkParam, int batteryThreshold, boolean isRightSide, boolean isTws, boolean isNvkey) {
        // Public entry point that fixes the chunk size at 2048.
        start(linkParam, batteryThreshold, isRightSide, isTws, isNvkey, 2048);
    }

    void start(LinkParam linkParam, int batteryThreshold, boolean isRightSide, boolean isTws, boolean isNVkey, int chunkSize) {
        // Per-run state is reset before anything is sent. Clearing mOnQueueDone stops a report
        // left from an earlier run from firing. Both actions go back to UNKNOWN, one battery
        // threshold goes to both the single and dual settings, and a fresh stage queue is made.
        gLogger.d(TAG, "start()");
        mBdAddr = linkParam.getLinkAddress();
        mIsTws = isTws;
        mIsAgentRightSide = isRightSide;
        mOnQueueDone = null;
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        mFotaSingleSettings.batteryThreshold = batteryThreshold;
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
        renewStageQueue();
        // mIsBusy is set before any query. The handlers read it together with the acting action to
        // decide whether an idle device at state 0xFFFF starts nothing.
        mIsBusy = true;
        // An open link is reused and queried at once. Otherwise a connection is opened with
        // mHostStateListener, keyed by TAG, as its only state listener.
        if (mLorvevelLinker.isConnected(mBdAddr)) {
            queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> tmpHashMap = new HashMap<>();
            tmpHashMap.put(TAG, mHostStateListener);
            // Only the SPP and GATT link types connect. For any other type mAbstractHost is left
            // as it was and nothing further starts here.
            switch (linkParam.getLinkType()) {
                case SPP:
                    mAbstractHost = mLorvevelLinker.connect((SppLinkParam) linkParam, tmpHashMap);
                    break;
                case GATT:
                    mAbstractHost = mLorvevelLinker.connect((GattLinkParam) linkParam, tmpHashMap);
                    break;
            }

        }
    }

    public void startCommitProcess() {
        // App listeners get notifyCompleted as soon as the start call returns, not from a
        // queue-done callback.
        gLogger.d(TAG, "startCommitProcess()");
        if (mIsTws) {
            startTwsCommit();
        } else {
            // Only the single path records Commit, which keeps progress forwarding on for its
            // stages. The TWS path leaves mActingDualAction as it was.
            mActingSingleAction = FotaSingleActionEnum.Commit;
            startSingleCommit();
        }
        gLorvevelFotaExListenerMgr.notifyCompleted();
    }


    public void setFilePath(String binFilePath, String fileSystemPath) {
        // One-image variant: the image is kept as the right path and the left path is cleared,
        // which suits single-device runs that read only the right path.
        gLogger.d(TAG,"setFilePath");
        gLogger.d(TAG,"binFilePath = " + binFilePath);
        gLogger.d(TAG,"fileSystemPath = " + fileSystemPath);
        mRightFilePath = binFilePath;
        mLeftFilePath = null;
        mFileSystemPath = fileSystemPath;
    }

    public void setFilePath(String rightFilePath, String leftFilePath, String fileSystemPath) {
        // Both images are kept for a dual update. notifyDualAction decides from mIsAgentRightSide
        // which one goes first.
        gLogger.d(TAG,"setFilePath");
        gLogger.d(TAG,"rightFilePath = " + rightFilePath);
        gLogger.d(TAG,"leftFilePath = " + leftFilePath);
        gLogger.d(TAG,"fileSystemPath = " + fileSystemPath);
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
        mFileSystemPath = fileSystemPath;
    }


    //---------------------------------------------------------------
    // Methods -  LorvevelFotaListener
    //---------------------------------------------------------------
    public void addLorvevelFotaListener(String tag, LorvevelFotaExListener listener) {
        gLorvevelFotaExListenerMgr.addListener(tag, listener);
    }

    public void removeLorvevelFotaListener(String tag) {
        gLorvevelFotaExListenerMgr.removeListener(tag);
    }

    //---------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------
    @Override
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        // Base cleanup runs first, and then the inner listener is detached.
        super.destroy();
        removeListener(TAG);
    }

    @Override
    public String findErrorMsg(int errorCode){
        // The code is taken as an ordinal of FotaErrorEnum, so the order of its constants sets the
        // numbering; for example, code 0 gives the message of the first constant. A code at or
        // past the number of constants gives "Unknown Error".
        FotaErrorEnum[] fotaErrorEnums = FotaErrorEnum.values();
        if(errorCode < fotaErrorEnums.length){
            return FotaErrorMsg.findErrorMsg(fotaErrorEnums[errorCode]);
        }
        return "Unknown Error";
    }


    public void cancel() {
        gLogger.d(TAG, "Cancel()");
        // The USER_CANCELLED report is stored before cancelling so that it runs when the stage
        // queue ends. It replaces any FotaComplete report a queried-state handler had stored.
        mOnQueueDone = () -> gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.USER_CANCELLED);

        if (mIsTws) {
            cancelDualFota();
        } else {
            cancelSingleFota();
        }
    }


    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum agentPartnerEnum, ILorvevelFotaStage iLorvevelFotaStage, int currentNumber, int totalCmdCount) {
        // Maps one stage's command progress into that side's overall percentage, using the band
        // from getStartPortion.
        float OverAllProgress = 0;

        StartPortion startPortion = getStartPortion(agentPartnerEnum.getId(), iLorvevelFotaStage);
        // Stages without a band are neither logged nor reported.
        if (startPortion.Start < 0) return;

        if (iLorvevelFotaStage instanceof FotaStage_11_EraseFlashPartition ||
                iLorvevelFotaStage instanceof FotaStage_21_EraseFlashPartitionRelay) {
            // totalCmdCount can be smaller than the recorded full erase count, and the difference
            // is counted as already done. Example: a full count of 40, 30 commands in this stage
            // and 10 done gives (10+10)/40, which is half the erase band.
            int lastCount = FotaStage.gRealEraseCmdCount[agentPartnerEnum.getId()] - totalCmdCount;
            OverAllProgress = startPortion.Start + ((currentNumber + lastCount) * 1F /
                    FotaStage.gRealEraseCmdCount[agentPartnerEnum.getId()]) * startPortion.TotalProgress;

        } else if (iLorvevelFotaStage instanceof FotaStage_12_WriteFlash ||
                iLorvevelFotaStage instanceof FotaStage_22_WriteFlashRelay) {
            // Same adjustment against the full write count. Example: a band starting at 10 with
            // width 89 and 100 of 200 write commands done gives 10 + 0.5*89 = 54.5.
            int lastCount = FotaStage.gTotalWriteCmdCount[agentPartnerEnum.getId()] - totalCmdCount;
            OverAllProgress = startPortion.Start + ((currentNumber + lastCount) * 1F /
                    FotaStage.gTotalWriteCmdCount[agentPartnerEnum.getId()]) * startPortion.TotalProgress;
        } else {
            // Check stages use their own count. With band 99 and width 1, all commands done gives
            // 100.
            OverAllProgress = startPortion.Start + (currentNumber * 1F / totalCmdCount) * startPortion.TotalProgress;
        }

        gLogger.d(TAG, "over-all progress: " + (int) OverAllProgress + ", " + iLorvevelFotaStage.getClass().getSimpleName());

        // Progress is forwarded only during an update, a file-system restore or a commit. During
        // any other action it is only logged.
        if (mActingDualAction == FotaDualActionEnum.StartFota ||
                mActingDualAction == FotaDualActionEnum.RestoreNewFileSystem ||
                mActingDualAction == FotaDualActionEnum.TwsCommit ||
                mActingSingleAction == FotaSingleActionEnum.StartFota ||
                mActingSingleAction == FotaSingleActionEnum.RestoreNewFileSystem ||
                mActingSingleAction == FotaSingleActionEnum.Commit) {

            // The value is truncated, not rounded, so 54.5 is sent as 54.
            gLorvevelFotaExListenerMgr.notifyProgressChanged(agentPartnerEnum, (int) OverAllProgress);
        }
    }

    //---------------------------------------------------------------
    // Methods - Fota Actions
    //---------------------------------------------------------------
    @Override
    protected void handleQueriedStates(int queriedState) {
        // Chooses the next single-device step from the state read back from the device. TWS runs
        // are left to handleTwsQueriedStates.
        gLogger.d(TAG, "handleQueriedStates()");
        gLogger.d(TAG, "queryState= " + queriedState);


        if (mIsTws)
            return;

        switch (queriedState) {
            // State 0x0101 queues a write of 0xFFFF. FotaComplete is reported once that write is
            // done, when no file-system update is needed. Otherwise the file-system restore is started.
            case 0x0101:
                if (!mIsNeedToUpdateFileSystem) {
                    mStagesQueue.offer(new FotaStage_WriteState(this, 0xFFFF));
                    mOnQueueDone = () -> notifySingleAction(FotaSingleActionEnum.FotaComplete);
                } else {
                    notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                }
                break;

            // An idle manager with no recorded action ignores 0xFFFF, so querying an idle device
            // starts nothing. After a recorded restore, the same state means the whole update is
            // done.
            case 0xFFFF:
                if (!mIsBusy && FotaSingleActionEnum.UNKNOWN == mActingSingleAction) {
                    return;
                }
                if (FotaSingleActionEnum.RestoreNewFileSystem == mActingSingleAction) {
                    notifySingleAction(FotaSingleActionEnum.FotaComplete);
                    break;
                }
                // otherwise falls through to start the FOTA
            default:
                // Any state without its own case starts the firmware transfer. Cases written after
                // default are still matched by value.
                notifySingleAction(FotaSingleActionEnum.StartFota);
                break;

            // For 0x0211 the Commit action is announced through the base manager's listener
            // manager, and app listeners hear that the transfer completed.
            case 0x0211:
                //Notify commit state
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                break;
            case 0x0102:
                // 0x0102 is reported as a device-cancelled failure, and nothing is started.
                gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                break;
        }
    }

    @Override
    protected void handleTwsQueriedStates() {
        // Same decision for a pair. A specific branch is taken only when both sides report the
        // same listed state, and any other combination starts a full update.
        gLogger.d(TAG, "handleTwsQueriedStates()");
        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);

        //Condition A
        if (mAgentFotaState == 0x0101 && mPartnerFotaState == 0x0101) {
            // Both sides at 0x0101 with no file-system update: the 0xFFFF write is queued, and
            // FotaComplete is reported when the queue ends.
            if (!mIsNeedToUpdateFileSystem) {
                mStagesQueue.offer(new FotaStage_WriteState(this, 0xFFFF));
                mOnQueueDone = () -> notifyDualAction(FotaDualActionEnum.FotaComplete);
            } else if (!mIsBusy && FotaDualActionEnum.UNKNOWN == mActingDualAction) {
                // Only the field is set; nothing is started. The recorded StartFota changes what
                // later handlers and progress forwarding see.
                mActingDualAction = FotaDualActionEnum.StartFota;
            } else {
                notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);

            }

        }
        //Condition B
        else if (mAgentFotaState == 0xFFFF && mPartnerFotaState == 0xFFFF) {
            // Mirrors the single 0xFFFF case: an idle manager with no action does nothing, a
            // recorded restore completes the update, and otherwise the transfer starts.
            if (!mIsBusy && FotaDualActionEnum.UNKNOWN == mActingDualAction) {
                return;
            } else if (FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction) {
                notifyDualAction(FotaDualActionEnum.FotaComplete);

            } else {
                notifyDualAction(FotaDualActionEnum.StartFota);
            }
        } else if (mAgentFotaState == 0x0311 && mPartnerFotaState == 0x0311) {
            // Both sides at 0x0311 only report the transfer as completed, and no action is
            // recorded.
            gLorvevelFotaExListenerMgr.notifyTransferCompleted();
        }
        //the other else conditions
        else {
            notifyDualAction(FotaDualActionEnum.StartFota);
        }
    }

    //---------------------------------------------------------------
    // Methods - Broadcast Message Actions
    //---------------------------------------------------------------
    //broadcast single action
    void notifySingleAction(FotaSingleActionEnum fotaSingleActionEnum) {
        // Records the action and starts it one second later on the main looper. FotaComplete
        // instead clears the paths and the action and reports a reboot without a device call. When
        // flash operations are not allowed, the action stays recorded, INTERRUPTED is reported and
        // nothing starts.
        gLogger.d(TAG, "actionEnum= " + fotaSingleActionEnum);
        gLogger.d(TAG, "mActingSingleAction= " + mActingSingleAction);
        /*on ending stage*/
        if (FotaSingleActionEnum.FotaComplete == fotaSingleActionEnum) {
            mRightFilePath = null;
            mLeftFilePath = null;
            mFileSystemPath = null;
            mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingSingleAction= " + mActingSingleAction);
            return;
        }

        mActingSingleAction = fotaSingleActionEnum;

        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
        if (!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        // The settings handed to startSingleFota carry the recorded action.
        mFotaSingleSettings.actionEnum = mActingSingleAction;

        // The delayed run reads mActingSingleAction when it fires, not the argument, so a later
        // call within that second changes which image is used.
        new Handler(mLorvevelLinker.getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A restore uses the file-system image, and every other action, commit included,
                // uses mRightFilePath. The target is always the agent.
                String filePath = FotaSingleActionEnum.RestoreNewFileSystem  == mActingSingleAction ?
                        mFileSystemPath : mRightFilePath;
                startSingleFota(filePath, mFotaSingleSettings, AgentPartnerEnum.AGENT.getId());

            }
        }, 1000);

    }

    void notifyDualAction(FotaDualActionEnum actionEnum) {
        // Same pattern for a pair: FotaComplete clears the paths and the action and reports a
        // reboot, and a blocked flash reports INTERRUPTED.
        gLogger.d(TAG, "notifyDualAction");
        gLogger.d(TAG, "actionEnum= " + actionEnum);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
        gLogger.d(TAG, "gIsDoingCommit= " + FotaStage.gIsDoingCommit);

        /**on ending stage**/
        if (FotaDualActionEnum.FotaComplete == actionEnum) {
            mRightFilePath = null;
            mLeftFilePath = null;
            mFileSystemPath = null;
            mActingDualAction = FotaDualActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
            return;
        }

        mActingDualAction = actionEnum;

        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
        if (!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        mFotaDualSettings.actionEnum = mActingDualAction;
        new Handler(mLorvevelLinker.getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The argument is tested for StartFota and TwsCommit but the field for
                // RestoreNewFileSystem. A restore recorded by a later call before the delay ends
                // therefore runs as a restore, and any other action does nothing here.
                if (FotaDualActionEnum.StartFota == actionEnum || FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction) {
                    gLogger.d(TAG, "mIsAgentRightSide = " + mIsAgentRightSide);
                    String rightFilePath;
                    String leftFilePath;
                    // A restore sends the file-system image to both sides.
                    if (FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction) {
                        rightFilePath = mFileSystemPath;
                        leftFilePath = mFileSystemPath;
                    } else {
                        rightFilePath = mRightFilePath;
                        leftFilePath = mLeftFilePath;
                    }
                    // Missing paths end the run with only a log line, and no error reaches app
                    // listeners.
                    if (null == rightFilePath || null == leftFilePath) {
                        gLogger.d(TAG, "Error: FilePath are null");
                        return;
                    }
                    if (mIsAgentRightSide) {
                        startDualFota(rightFilePath, leftFilePath, mFotaDualSettings);
                    } else {
                        startDualFota(leftFilePath, rightFilePath, mFotaDualSettings);
                    }
                } else if (FotaDualActionEnum.TwsCommit == actionEnum) {
                    // For a TWS commit, the partner's progress is set to 100 and the transfer is
                    // reported complete; no device call is made here.
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                    gLorvevelFotaExListenerMgr.notifyTransferCompleted();

                }

            }
        }, 1000);

    }

    //---------------------------------------------------------------
    // Utilities
    //---------------------------------------------------------------
    StartPortion getStartPortion(int partnerId, ILorvevelFotaStage iLorvevelFotaStage){
        // The erase share of 0–99 is its fraction of erase plus write commands, truncated.
        // Example: 20 erase and 180 write commands give 20/200*100 = 10, so erase covers 0–10 and
        // write covers 10–99. With one or no erase command the share stays 0, the erase branches
        // are skipped, and write covers 0–99.
        int writeFlashStartPortion = 0;

        if(FotaStage.gRealEraseCmdCount[partnerId] > 1){
            writeFlashStartPortion = (int)((FotaStage.gRealEraseCmdCount[partnerId] * 1F /
                     (FotaStage.gRealEraseCmdCount[partnerId] + FotaStage.gTotalWriteCmdCount[partnerId]))*100);
        }


        if(iLorvevelFotaStage instanceof FotaStage_11_EraseFlashPartition &&
                FotaStage.gRealEraseCmdCount[partnerId] > 1 ){
            return new StartPortion(0, writeFlashStartPortion);
        } else if(iLorvevelFotaStage instanceof FotaStage_12_WriteFlash){
            return new StartPortion(writeFlashStartPortion, 99-writeFlashStartPortion);
        } else if(iLorvevelFotaStage instanceof FotaStage_21_EraseFlashPartitionRelay &&
                FotaStage.gRealEraseCmdCount[partnerId] > 1){
            return new StartPortion(0, writeFlashStartPortion);
        } else if(iLorvevelFotaStage instanceof FotaStage_22_WriteFlashRelay){
            return new StartPortion(writeFlashStartPortion, 99-writeFlashStartPortion);
        } else if(iLorvevelFotaStage instanceof FotaStage_04_CheckIntegrityStorage){
            // Integrity and compare stages share the final point, from 99 to 100, for either side.
            return new StartPortion(99, 1);
        } else if(iLorvevelFotaStage instanceof FotaStage_04_CheckIntegrityStorageRelay){
            return new StartPortion(99, 1);
        }  else if(iLorvevelFotaStage instanceof FotaStage_15_ComparePartitionFS){
            return new StartPortion(99, 1);
        } else if(iLorvevelFotaStage instanceof FotaStage_25_ComparePartitionFSRelay){
            return new StartPortion(99, 1);
        }


        // Any other stage gets Start -1, which notifyAppListenerProgress treats as no report.
        return new StartPortion(-1, 0);
    }
}
