// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_FotaStart (com.lorvevel.libfota, served by no registry): asks the bud to get ready for an update.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_FotaStart extends FotaStage {
    public FotaStage_00_FotaStart(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, FOTA_START, values);
    }
}
