// Stands in for the Lorvevel SDK's FOTA stage FotaStage_22_WriteFlashRelay (com.lorvevel.libfota, served by no registry): FotaStage_12_WriteFlash for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_12_WriteFlash;

public class FotaStage_22_WriteFlashRelay extends FotaStage_12_WriteFlash {
    public FotaStage_22_WriteFlashRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
