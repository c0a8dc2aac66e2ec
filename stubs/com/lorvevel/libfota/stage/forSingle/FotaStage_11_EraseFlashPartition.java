// Stands in for the Lorvevel SDK's FOTA stage FotaStage_11_EraseFlashPartition (com.lorvevel.libfota, served by no registry): erases each block to write (payload: address,
// length; answer: the address).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_11_EraseFlashPartition extends FotaStage {
    public FotaStage_11_EraseFlashPartition(Lorvevel1562FotaMgr mgr) {
        super(mgr, ERASE, null);
        mStageEnum = FotaStageEnum.Erase;
    }

    @Override
    protected void genCmds() {
        int r = role();
        for (int i = 0; i < gBlockToWrite[r].length; i++) {
            int address = gPartitionAddr[r] + i * BLOCK;
            if (gBlockToWrite[r][i]) addCmd(address, concat(le(address, 4), le(BLOCK, 4)));
        }
    }

    @Override
    protected int keyOf(byte[] data) {
        return leInt(data, 0, 4);
    }
}
