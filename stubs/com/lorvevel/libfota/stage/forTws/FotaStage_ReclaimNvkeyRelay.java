// Stands in for the Lorvevel SDK's FOTA stage FotaStage_ReclaimNvkeyRelay (com.lorvevel.libfota, served by no registry): FotaStage_ReclaimNvkey for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_ReclaimNvkey;

public class FotaStage_ReclaimNvkeyRelay extends FotaStage_ReclaimNvkey {
    public FotaStage_ReclaimNvkeyRelay(Lorvevel1562FotaMgr mgr, short size) {
        super(mgr, size);
        mIsRelay = true;
    }
}
