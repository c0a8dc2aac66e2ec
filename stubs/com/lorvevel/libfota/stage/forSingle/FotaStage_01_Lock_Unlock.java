// Stands in for the Lorvevel SDK's FOTA stage FotaStage_01_Lock_Unlock (com.lorvevel.libfota, served by no registry): locks (1) or unlocks (0) the bud's flash for writing.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_01_Lock_Unlock extends FotaStage {
    public FotaStage_01_Lock_Unlock(Lorvevel1562FotaMgr mgr, boolean isLock) {
        super(mgr, LOCK, new byte[]{(byte) (isLock ? 1 : 0)});
    }
}
