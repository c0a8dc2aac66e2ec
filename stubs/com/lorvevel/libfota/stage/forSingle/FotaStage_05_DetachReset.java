// Stands in for the Lorvevel SDK's FOTA stage FotaStage_05_DetachReset (com.lorvevel.libfota, served by no registry): resets the bud (payload 0), or both buds (1).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_05_DetachReset extends FotaStage {
    public FotaStage_05_DetachReset(Lorvevel1562FotaMgr mgr) {
        this(mgr, (byte) 0);
    }

    protected FotaStage_05_DetachReset(Lorvevel1562FotaMgr mgr, byte isBoth) {
        super(mgr, DETACH_RESET, new byte[]{isBoth});
        mStageEnum = FotaStageEnum.Commit;
    }
}
