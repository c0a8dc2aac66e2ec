// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetAudioChannel (com.lorvevel.libfota, served by no registry): reads the bud's audio channel (answer: the channel byte).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetAudioChannel extends FotaStage {
    public FotaStage_00_GetAudioChannel(Lorvevel1562FotaMgr mgr) {
        super(mgr, GET_AUDIO_CHANNEL, new byte[0]);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        if (mIsRelay) mOtaMgr.setPartnerAudioChannel(data[0]);
        else mOtaMgr.setAgentAudioChannel(data[0]);
    }
}
