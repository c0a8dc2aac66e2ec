// Stands in for the Lorvevel SDK's FOTA stage FotaStage_21_EraseFlashPartitionRelay (com.lorvevel.libfota, served by no registry): FotaStage_11_EraseFlashPartition for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_11_EraseFlashPartition;

public class FotaStage_21_EraseFlashPartitionRelay extends FotaStage_11_EraseFlashPartition {
    public FotaStage_21_EraseFlashPartitionRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
