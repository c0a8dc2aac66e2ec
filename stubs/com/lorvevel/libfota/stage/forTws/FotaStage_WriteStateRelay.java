// Stands in for the Lorvevel SDK's FOTA stage FotaStage_WriteStateRelay (com.lorvevel.libfota, served by no registry): FotaStage_WriteState for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_WriteState;

public class FotaStage_WriteStateRelay extends FotaStage_WriteState {
    public FotaStage_WriteStateRelay(Lorvevel1562FotaMgr mgr, int state) {
        super(mgr, state);
        mIsRelay = true;
    }
}
