// Stands in for the Lorvevel SDK's FOTA stage FotaStage_WriteState (com.lorvevel.libfota, served by no registry): writes the bud's update state (payload: u16).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_WriteState extends FotaStage {
    public FotaStage_WriteState(Lorvevel1562FotaMgr mgr, int state) {
        super(mgr, WRITE_STATE, le(state, 2));
    }
}
