// Stands in for the Lorvevel SDK's FOTA stage FotaStage_01_StartTranscation (com.lorvevel.libfota, served by no registry): opens the bud's update transaction.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_01_StartTranscation extends FotaStage {
    public FotaStage_01_StartTranscation(Lorvevel1562FotaMgr mgr) {
        super(mgr, START_TRANSACTION, new byte[0]);
    }
}
