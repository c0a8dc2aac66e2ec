// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_QueryState (com.lorvevel.libfota, served by no registry): reads the bud's update state (answer: u16). The state after a
// reboot ends a commit.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_QueryState extends FotaStage {
    public FotaStage_00_QueryState(Lorvevel1562FotaMgr mgr, byte[] values) {
        super(mgr, QUERY_STATE, values);
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void parse(byte[] data) {
        gIsDoingCommit = false;
        byte[] state = {data[0], data[1]};
        if (mIsRelay) mOtaMgr.setClientFotaState(state);
        else mOtaMgr.setAgentFotaState(state);
    }
}
