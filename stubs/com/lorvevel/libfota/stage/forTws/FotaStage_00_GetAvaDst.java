// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetAvaDst (com.lorvevel.libfota, served by no registry): asks the agent where it can relay to (answer: destination
// type and id pairs) and takes the first, the partner bud; with none the partner isn't there.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetAvaDst extends FotaStage {
    public FotaStage_00_GetAvaDst(Lorvevel1562FotaMgr mgr) {
        super(mgr, GET_AVA_DST, new byte[0]);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        if (data.length < 2) {
            setError(FotaErrorEnum.PARTNER_NOT_FOUND);
            return;
        }
        Dst dst = new Dst();
        dst.Type = data[0];
        dst.Id = data[1];
        mOtaMgr.setAwsPeerDst(dst);
    }
}
