// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetBatteryRelay (com.lorvevel.libfota, served by no registry): FotaStage_00_GetBattery for the partner bud, relayed by the agent.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_00_GetBattery;

public class FotaStage_00_GetBatteryRelay extends FotaStage_00_GetBattery {
    public FotaStage_00_GetBatteryRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        mIsRelay = true;
    }
}
