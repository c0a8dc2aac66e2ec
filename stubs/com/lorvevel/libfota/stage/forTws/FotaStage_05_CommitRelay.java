// Stands in for the Lorvevel SDK's FOTA stage FotaStage_05_CommitRelay (com.lorvevel.libfota, served by no registry): FotaStage_05_Commit for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_05_Commit;

public class FotaStage_05_CommitRelay extends FotaStage_05_Commit {
    public FotaStage_05_CommitRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
