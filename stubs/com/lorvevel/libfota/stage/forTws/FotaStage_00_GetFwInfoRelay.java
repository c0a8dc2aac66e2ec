// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetFwInfoRelay (com.lorvevel.libfota, served by no registry): FotaStage_00_GetFwInfo for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetFwInfo;

public class FotaStage_00_GetFwInfoRelay extends FotaStage_00_GetFwInfo {
    public FotaStage_00_GetFwInfoRelay(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, values);
        mIsRelay = true;
    }
}
