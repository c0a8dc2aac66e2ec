// Stands in for the Lorvevel SDK's FOTA stage FotaStage_06_StopRelay (com.lorvevel.libfota, served by no registry): FotaStage_06_Stop for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_06_Stop;

public class FotaStage_06_StopRelay extends FotaStage_06_Stop {
    public FotaStage_06_StopRelay(Lorvevel1562FotaMgr mgr, byte[] values, byte reason) {
        super(mgr, values, reason);
        mIsRelay = true;
    }
}
