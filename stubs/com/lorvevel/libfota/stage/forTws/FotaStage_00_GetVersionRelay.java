// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetVersionRelay (com.lorvevel.libfota, served by no registry): FotaStage_00_GetVersion for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetVersion;

public class FotaStage_00_GetVersionRelay extends FotaStage_00_GetVersion {
    public FotaStage_00_GetVersionRelay(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, values);
        mIsRelay = true;
    }
}
