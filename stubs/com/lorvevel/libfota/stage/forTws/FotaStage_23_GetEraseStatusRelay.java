// Stands in for the Lorvevel SDK's FOTA stage FotaStage_23_GetEraseStatusRelay (com.lorvevel.libfota, served by no registry): FotaStage_13_GetEraseStatus for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_13_GetEraseStatus;
import java.io.InputStream;

public class FotaStage_23_GetEraseStatusRelay extends FotaStage_13_GetEraseStatus {
    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr mgr, InputStream image) {
        super(mgr, image);
        mIsRelay = true;
    }
}
