// Stands in for the Lorvevel SDK's FOTA stage FotaStage_ResumeDspRelay (com.lorvevel.libfota, served by no registry): FotaStage_ResumeDsp for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_ResumeDsp;

public class FotaStage_ResumeDspRelay extends FotaStage_ResumeDsp {
    public FotaStage_ResumeDspRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
