// Stands in for the Lorvevel SDK's FOTA stage FotaStage_05_DetachResetRelay (com.lorvevel.libfota, served by no registry): FotaStage_05_DetachReset for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_05_DetachReset;

public class FotaStage_05_DetachResetRelay extends FotaStage_05_DetachReset {
    public FotaStage_05_DetachResetRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
