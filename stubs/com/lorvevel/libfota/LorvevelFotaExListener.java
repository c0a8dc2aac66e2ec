// Stands in for the Lorvevel SDK's listener of the whole update (com.lorvevel.libfota, served by no registry). onFailed
// gets the FotaStageEnum and FotaErrorEnum ordinals; onProgressChanged the role id (AgentPartnerEnum) and a percentage.
package com.lorvevel.libfota;

public abstract class LorvevelFotaExListener {
    public abstract void onProgressChanged(int role, int percentage);

    public abstract void onTransferCompleted();

    public abstract void onFailed(int stageEnum, int errorEnum);

    public abstract void onCompleted();

    public abstract void onAgentChannelReceived(boolean isRightSide);

    public abstract void onDeviceRebooted();
}
