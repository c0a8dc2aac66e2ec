// Stands in for the Lorvevel SDK's FOTA stage FotaStage_04_CheckIntegrityStorageRelay (com.lorvevel.libfota, served by no registry): FotaStage_04_CheckIntegrityStorage for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_04_CheckIntegrityStorage;

public class FotaStage_04_CheckIntegrityStorageRelay extends FotaStage_04_CheckIntegrityStorage {
    public FotaStage_04_CheckIntegrityStorageRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
