// Stands in for the Lorvevel SDK's FOTA stage FotaStage_SuspendDspRelay (com.lorvevel.libfota, served by no registry): FotaStage_SuspendDsp for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_SuspendDsp;

public class FotaStage_SuspendDspRelay extends FotaStage_SuspendDsp {
    public FotaStage_SuspendDspRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
