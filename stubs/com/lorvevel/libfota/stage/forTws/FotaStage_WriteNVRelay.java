// Stands in for the Lorvevel SDK's FOTA stage FotaStage_WriteNVRelay (com.lorvevel.libfota, served by no registry): FotaStage_WriteNV for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_WriteNV;

public class FotaStage_WriteNVRelay extends FotaStage_WriteNV {
    public FotaStage_WriteNVRelay(Lorvevel1562FotaMgr mgr, int key, byte[] value) {
        super(mgr, key, value);
        mIsRelay = true;
    }
}
