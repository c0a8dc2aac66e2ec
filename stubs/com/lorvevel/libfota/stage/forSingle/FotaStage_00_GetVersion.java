// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetVersion (com.lorvevel.libfota, served by no registry): reads the bud's firmware version (answer: its ASCII text).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetVersion extends FotaStage {
    public FotaStage_00_GetVersion(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, GET_VERSION, values);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        if (mIsRelay) mOtaMgr.setPartnerVersion(data);
        else mOtaMgr.setAgentVersion(data);
    }
}
