// Stands in for the Lorvevel SDK's FOTA stage base (com.lorvevel.libfota, served by no registry), written from
// Lorvevel1562FotaMgr's use of its stages. A stage sends its commands through the manager's host, at most the sliding
// window of them awaiting answers, and takes each answer. A relay stage does the same with the partner bud: its commands
// go inside a RELAY command to the destination GetAvaDst found, and the agent returns the partner's answer inside its own.
//
// Frame (both ways): [0] HEAD, [1] type, [2..3] length of the bytes from [4] (LE), [4..5] command id (LE), [6..] payload.
// An answer has TYPE_RESP, its command's id, and a payload that starts with a status byte (0 = done); a RELAY answer's
// payload is the agent's status and then the partner's whole answer frame. Numbers in payloads are little-endian.
package com.lorvevel.libfota.stage;

import android.os.SystemClock;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaStageEnum;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public abstract class FotaStage implements ILorvevelFotaStage {
    public static final byte HEAD = 0x55, TYPE_CMD = 0x01, TYPE_RESP = 0x02;
    // Command ids, the one list for the app and a device stand-in.
    public static final int GET_AVA_DST = 0x0401, RELAY = 0x0402, RECLAIM_NVKEY = 0x0410, WRITE_NV = 0x0411,
            QUERY_PARTITION = 0x0420, GET_VERSION = 0x0421, GET_FW_INFO = 0x0422, GET_AUDIO_CHANNEL = 0x0423,
            GET_BATTERY = 0x0424, QUERY_STATE = 0x0425, WRITE_STATE = 0x0426, FOTA_START = 0x0430,
            START_TRANSACTION = 0x0431, LOCK = 0x0432, GET_ERASE_STATUS = 0x0433, COMPARE = 0x0434, ERASE = 0x0435,
            WRITE = 0x0436, CHECK_INTEGRITY = 0x0437, COMMIT = 0x0440, STOP = 0x0441, DETACH_RESET = 0x0442,
            SUSPEND_DSP = 0x0443, RESUME_DSP = 0x0444;
    /** Erase and compare go by blocks of BLOCK bytes, writes by CHUNK bytes. */
    public static final int BLOCK = 4096, CHUNK = 256, RETRY_LIMIT = 3;

    public static volatile boolean gIsDoingCommit;
    /** Per role id (AgentPartnerEnum): the erase and write commands of the image being sent. */
    public static int[] gRealEraseCmdCount = new int[2];
    public static int[] gTotalWriteCmdCount = new int[2];
    /** Per role id: the image being sent, its partition, and which of its blocks must be written. */
    protected static byte[][] gImage = new byte[2][];
    protected static int[] gPartitionAddr = new int[2], gPartitionLen = new int[2];
    protected static boolean[][] gBlockToWrite = new boolean[2][];
    private static int sPrePollSize = 4, sDelayPollTime;

    protected final Lorvevel1562FotaMgr mOtaMgr;
    protected final int mCmdId;
    private final byte[] mPayload;
    protected boolean mIsRelay;
    protected FotaStageEnum mStageEnum = FotaStageEnum.Prepare;
    protected SKIP_TYPE mSkipType = SKIP_TYPE.None;
    private final HashMap<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new HashMap<>();
    /** Commands not yet answered, by key; the keys of those not yet sent, in order. */
    private final LinkedHashMap<Integer, byte[]> mCmds = new LinkedHashMap<>();
    private final LinkedList<Integer> mToSend = new LinkedList<>();
    private int mTotal, mCompleted, mRetry;
    private volatile boolean mIsStopped;
    private boolean mIsError;
    private FotaErrorEnum mErrorCode = FotaErrorEnum.RESPONSE_TIMEOUT;

    /** A stage of one command with this payload; a stage of other commands overrides genCmds. */
    protected FotaStage(Lorvevel1562FotaMgr mgr, int cmdId, byte[] payload) {
        mOtaMgr = mgr;
        mCmdId = cmdId;
        mPayload = payload;
    }

    public static void setPrePollSize(int size) {
        sPrePollSize = size;
    }

    public static int getPrePollSize() {
        return sPrePollSize;
    }

    public static void setDelayPollTime(int ms) {
        sDelayPollTime = ms;
    }

    public void addStageForPartialSkip(SKIP_TYPE type, FotaStage stage) {
        mStagesForSkip.computeIfAbsent(type, t -> new LinkedList<>()).add(stage);
    }

    protected int role() {
        return (mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId();
    }

    protected void genCmds() {
        addCmd(0, mPayload);
    }

    /** The key of the command an answer's data (after the status) belongs to; one-command stages use 0. */
    protected int keyOf(byte[] data) {
        return 0;
    }

    /** Takes an answer's data (after the status); may set an error or a skip type. */
    protected void parse(byte[] data) {
    }

    protected void addCmd(int key, byte[] payload) {
        byte[] frame = frame(mCmdId, payload);
        if (mIsRelay) {
            Dst dst = mOtaMgr.getAwsPeerDst();
            frame = frame(RELAY, concat(new byte[]{dst.Type, dst.Id}, frame));
        }
        mCmds.put(key, frame);
        mToSend.add(key);
    }

    protected void setError(FotaErrorEnum error) {
        mIsError = true;
        mErrorCode = error;
    }

    // The stage's own lock is never held while the manager's timer is armed (the manager holds its lock when it
    // calls in here).
    @Override
    public void start() {
        mOtaMgr.mProgressRoleIndex = mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
        synchronized (this) {
            mCmds.clear();
            mToSend.clear();
            mCompleted = mRetry = 0;
            mIsStopped = false;
            genCmds();
            mTotal = mCmds.size();
        }
        sendWindow();
    }

    /** Sends unsent commands until the window is full, then waits for answers under the manager's timer. */
    private void sendWindow() {
        List<byte[]> frames = new ArrayList<>();
        synchronized (this) {
            int awaiting = mCmds.size() - mToSend.size();
            while (awaiting++ < sPrePollSize && !mToSend.isEmpty()) frames.add(mCmds.get(mToSend.poll()));
        }
        for (byte[] frame : frames) mOtaMgr.getHost().send(frame);
        mOtaMgr.startRspTimer();
    }

    @Override
    public void pollCmdQueue() {
        if (sDelayPollTime > 0) SystemClock.sleep(sDelayPollTime);
        sendWindow();
    }

    /** After a timeout: sends again the commands still awaiting answers, then fills the window. */
    @Override
    public void prePoolCmdQueue() {
        List<byte[]> again = new ArrayList<>();
        synchronized (this) {
            mRetry++;
            for (Map.Entry<Integer, byte[]> cmd : mCmds.entrySet()) {
                if (!mToSend.contains(cmd.getKey())) again.add(cmd.getValue());
            }
        }
        for (byte[] frame : again) mOtaMgr.getHost().send(frame);
        sendWindow();
    }

    @Override
    public boolean isExpectedResp(byte type, int id, byte[] packet) {
        if (type != TYPE_RESP) return false;
        if (!mIsRelay) return id == mCmdId;
        return id == RELAY && (packet.length < 13 || (((packet[12] & 0xFF) << 8) | (packet[11] & 0xFF)) == mCmdId);
    }

    @Override
    public synchronized byte handleResp(int id, byte[] packet, byte type) {
        // A relay answer whose agent status isn't 0 carries no partner answer: its status is the agent's.
        byte[] p = mIsRelay && packet.length >= 13 ? Arrays.copyOfRange(packet, 13, packet.length)
                : Arrays.copyOfRange(packet, 6, packet.length);
        byte status = p.length > 0 ? p[0] : (byte) 0xFF;
        if (status != 0 && status != (byte) 0xD1) return status;
        byte[] data = Arrays.copyOfRange(p, 1, p.length);
        if (mCmds.remove(keyOf(data)) == null) return (byte) 0xFC;
        mCompleted++;
        parse(data);
        return status;
    }

    @Override
    public void stop() {
        mIsStopped = true;
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsError;
    }

    @Override
    public FotaErrorEnum getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMsg() {
        return FotaErrorMsg.findErrorMsg(mErrorCode);
    }

    @Override
    public FotaStageEnum getFotaStageIndex() {
        return mStageEnum;
    }

    @Override
    public synchronized boolean isCompleted() {
        return mCmds.isEmpty();
    }

    @Override
    public int getCompletedTaskCount() {
        return mCompleted;
    }

    @Override
    public int getTotalTaskCount() {
        return mTotal;
    }

    @Override
    public SKIP_TYPE getSkipType() {
        return mSkipType;
    }

    @Override
    public LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType) {
        return mStagesForSkip.get(skipType);
    }

    @Override
    public synchronized boolean isCmdQueueEmpty() {
        return mToSend.isEmpty();
    }

    @Override
    public byte getRespType() {
        return TYPE_RESP;
    }

    @Override
    public boolean isRetryUpToLimit() {
        return mRetry >= RETRY_LIMIT;
    }

    // ---- helpers for the stages

    public static byte[] frame(int id, byte[] payload) {
        byte[] f = new byte[6 + payload.length];
        f[0] = HEAD;
        f[1] = TYPE_CMD;
        System.arraycopy(le(2 + payload.length, 2), 0, f, 2, 2);
        System.arraycopy(le(id, 2), 0, f, 4, 2);
        System.arraycopy(payload, 0, f, 6, payload.length);
        return f;
    }

    /** value as n little-endian bytes. */
    protected static byte[] le(long value, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (value >> 8 * i);
        return b;
    }

    protected static int leInt(byte[] b, int offset, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[offset + i] & 0xFF);
        return v;
    }

    protected static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    protected static long crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return crc.getValue();
    }

    /** The whole stream, or null if it can't be read. */
    protected static byte[] readAll(InputStream in) {
        try (InputStream s = in) {
            return s.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets the erase and write command counts of this role's image from its blocks to write. */
    protected void planBlocks(boolean isEraseNeeded) {
        int r = role(), erase = 0, write = 0;
        byte[] image = gImage[r];
        for (int i = 0; i < gBlockToWrite[r].length; i++) {
            if (!gBlockToWrite[r][i]) continue;
            erase++;
            write += (Math.min(BLOCK, image.length - i * BLOCK) + CHUNK - 1) / CHUNK;
        }
        gRealEraseCmdCount[r] = isEraseNeeded ? erase : 0;
        gTotalWriteCmdCount[r] = write;
    }
}
