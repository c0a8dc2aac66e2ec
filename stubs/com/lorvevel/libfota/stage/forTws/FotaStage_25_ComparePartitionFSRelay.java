// Stands in for the Lorvevel SDK's FOTA stage FotaStage_25_ComparePartitionFSRelay (com.lorvevel.libfota, served by no registry): FotaStage_15_ComparePartitionFS for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_15_ComparePartitionFS;
import java.io.File;

public class FotaStage_25_ComparePartitionFSRelay extends FotaStage_15_ComparePartitionFS {
    public FotaStage_25_ComparePartitionFSRelay(Lorvevel1562FotaMgr mgr, File fileSystemBin) {
        super(mgr, fileSystemBin);
        mIsRelay = true;
    }
}
