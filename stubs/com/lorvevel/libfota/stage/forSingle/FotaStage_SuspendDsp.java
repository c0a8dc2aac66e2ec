// Stands in for the Lorvevel SDK's FOTA stage FotaStage_SuspendDsp (com.lorvevel.libfota, served by no registry): suspends the bud's audio DSP for an update.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_SuspendDsp extends FotaStage {
    public FotaStage_SuspendDsp(Lorvevel1562FotaMgr mgr) {
        super(mgr, SUSPEND_DSP, new byte[0]);
    }
}
