// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_QueryPartitionInfoRelay (com.lorvevel.libfota, served by no registry): FotaStage_00_QueryPartitionInfo for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_QueryPartitionInfo;

public class FotaStage_00_QueryPartitionInfoRelay extends FotaStage_00_QueryPartitionInfo {
    public FotaStage_00_QueryPartitionInfoRelay(Lorvevel1562FotaMgr mgr, QueryPartitionInfo[] infos) {
        super(mgr, infos);
        mIsRelay = true;
    }
}
