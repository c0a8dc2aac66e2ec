// Stands in for the Lorvevel SDK's FOTA stage FotaStage_24_ComparePartitionRelay (com.lorvevel.libfota, served by no registry): FotaStage_14_ComparePartition for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_14_ComparePartition;

public class FotaStage_24_ComparePartitionRelay extends FotaStage_14_ComparePartition {
    public FotaStage_24_ComparePartitionRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
