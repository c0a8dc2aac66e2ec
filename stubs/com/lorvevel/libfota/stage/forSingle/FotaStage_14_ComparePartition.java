// Stands in for the Lorvevel SDK's FOTA stage FotaStage_14_ComparePartition (com.lorvevel.libfota, served by no registry): compares each block of the image with the
// partition by CRC-32 (payload: address, length, CRC; answer: address, 1 same or 0 different). Only different blocks
// are erased and written; with none, erase and write are skipped.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_14_ComparePartition extends FotaStage {
    public FotaStage_14_ComparePartition(Lorvevel1562FotaMgr mgr) {
        super(mgr, COMPARE, null);
        mStageEnum = FotaStageEnum.Verify;
    }

    @Override
    protected void genCmds() {
        int r = role();
        byte[] image = gImage[r];
        for (int i = 0; i < gBlockToWrite[r].length; i++) {
            int address = gPartitionAddr[r] + i * BLOCK, length = Math.min(BLOCK, image.length - i * BLOCK);
            addCmd(address, concat(le(address, 4), le(length, 4), le(crc(image, i * BLOCK, length), 4)));
        }
    }

    @Override
    protected int keyOf(byte[] data) {
        return leInt(data, 0, 4);
    }

    @Override
    protected void parse(byte[] data) {
        int r = role();
        gBlockToWrite[r][(leInt(data, 0, 4) - gPartitionAddr[r]) / BLOCK] = data[4] == 0;
        if (!isCompleted()) return;
        boolean isAnyToWrite = false;
        for (boolean toWrite : gBlockToWrite[r]) isAnyToWrite |= toWrite;
        mSkipType = isAnyToWrite ? SKIP_TYPE.None : SKIP_TYPE.All_stages;
        planBlocks(true);
    }
}
