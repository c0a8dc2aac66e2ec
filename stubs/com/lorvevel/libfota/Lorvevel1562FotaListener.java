// Stands in for the Lorvevel SDK's FOTA listener (com.lorvevel.libfota, served by no registry). notifyError gets the
// FotaStageEnum and FotaErrorEnum ordinals and the error text.
package com.lorvevel.libfota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;

public abstract class Lorvevel1562FotaListener {
    public abstract void onBatteryStatusReceived(byte role, int battery);

    public abstract void onFileSystemTypeReceived(boolean isNeedToUpdate);

    public abstract void notifyCompleted(String msg);

    public abstract void notifyError(int stageEnum, int errorEnum, String msg);

    public abstract void notifyInterrupted(String msg);

    public abstract void notifyStatus(String msg);

    public abstract void onProgressUpdated(String stage, int completedStageCount, int totalStageCount,
                                           int completedTaskCount, int totalTaskCount);

    public abstract void onSingleFotaInfoUpdated(FotaSingleInfo info);

    public abstract void onDualFotaInfoUpdated(FotaDualInfo info);

    public abstract void onAvailableDualActionUpdated(FotaDualActionEnum action);

    public abstract void onAvailableSingleActionUpdated(FotaSingleActionEnum action);

    /** A bud's file-system version; the present engine queries none, so this is never called. */
    public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) {
    }
}
