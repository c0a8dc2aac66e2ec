// Stands in for the Lorvevel SDK's FOTA stage FotaStage_05_Commit (com.lorvevel.libfota, served by no registry): makes the bud take the new image; it reboots into it, so
// the commit lasts until the state query after the reboot.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_05_Commit extends FotaStage {
    public FotaStage_05_Commit(Lorvevel1562FotaMgr mgr) {
        super(mgr, COMMIT, new byte[0]);
        mStageEnum = FotaStageEnum.Commit;
    }

    @Override
    public void start() {
        gIsDoingCommit = true;
        super.start();
    }
}
