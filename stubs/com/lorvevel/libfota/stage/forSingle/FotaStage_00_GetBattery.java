// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_GetBattery (com.lorvevel.libfota, served by no registry): reads the bud's battery level (answer: the percentage); flashing is allowed at the
// battery threshold or above.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaListenerMgr;
import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetBattery extends FotaStage {
    public FotaStage_00_GetBattery(Lorvevel1562FotaMgr mgr) {
        super(mgr, GET_BATTERY, new byte[0]);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        int level = data[0] & 0xFF;
        Lorvevel1562FotaListenerMgr.getInstance().onBatteryStatusReceived((byte) role(), level);
        mOtaMgr.setFlashOperationAllowed(level >= mOtaMgr.getFotaDualSettings().batteryThreshold);
    }
}
