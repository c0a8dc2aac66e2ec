// Stands in for the Lorvevel SDK's FOTA stage FotaStage_01_Lock_UnlockRelay (com.lorvevel.libfota, served by no registry): FotaStage_01_Lock_Unlock for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_01_Lock_Unlock;

public class FotaStage_01_Lock_UnlockRelay extends FotaStage_01_Lock_Unlock {
    public FotaStage_01_Lock_UnlockRelay(Lorvevel1562FotaMgr mgr, boolean isLock) {
        super(mgr, isLock);
        mIsRelay = true;
    }
}
