// Stands in for the Lorvevel SDK's FOTA stage interface (com.lorvevel.libfota, served by no registry): what
// Lorvevel1562FotaMgr asks of the stage it runs.
package com.lorvevel.libfota.stage;

import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;

import java.util.LinkedList;

public interface ILorvevelFotaStage {
    enum SKIP_TYPE {
        None, All_stages, Sinlge_StateUpdate_stages, Compare_stages, Erase_stages, Program_stages, CompareErase_stages,
        Client_Erase_stages
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isExpectedResp(byte type, int id, byte[] packet);

    /** The answer's status: 0x00 or 0xD1 once the answer is taken, 0xFC for one it doesn't wait for. */
    byte handleResp(int id, byte[] packet, byte type);

    boolean isErrorOccurred();

    FotaErrorEnum getErrorCode();

    String getErrorMsg();

    FotaStageEnum getFotaStageIndex();

    boolean isCompleted();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    SKIP_TYPE getSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType);

    boolean isCmdQueueEmpty();

    byte getRespType();

    void pollCmdQueue();

    void prePoolCmdQueue();

    boolean isRetryUpToLimit();
}
