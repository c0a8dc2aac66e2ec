// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetFwInfo (com.lorvevel.libfota, served by no registry): reads the bud's firmware info (answer: the info bytes as the manager reads them).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetFwInfo extends FotaStage {
    public FotaStage_00_GetFwInfo(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, GET_FW_INFO, values);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        if (mIsRelay) mOtaMgr.setPartnerFwInfo(data);
        else mOtaMgr.setAgentFwInfo(data);
    }
}
