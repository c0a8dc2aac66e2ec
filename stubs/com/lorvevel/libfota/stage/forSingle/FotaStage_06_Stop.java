// Stands in for the Lorvevel SDK's FOTA stage FotaStage_06_Stop (com.lorvevel.libfota, served by no registry): ends the bud's update (payload: recipient, reason: 0x04
// finished, 0x00 cancelled).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_06_Stop extends FotaStage {
    public FotaStage_06_Stop(Lorvevel1562FotaMgr mgr, byte[] values, byte reason) {
        super(mgr, STOP, concat(values, new byte[]{reason}));
    }
}
