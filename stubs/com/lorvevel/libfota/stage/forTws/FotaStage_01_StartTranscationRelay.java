// Stands in for the Lorvevel SDK's FOTA stage FotaStage_01_StartTranscationRelay (com.lorvevel.libfota, served by no registry): FotaStage_01_StartTranscation for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_01_StartTranscation;

public class FotaStage_01_StartTranscationRelay extends FotaStage_01_StartTranscation {
    public FotaStage_01_StartTranscationRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
