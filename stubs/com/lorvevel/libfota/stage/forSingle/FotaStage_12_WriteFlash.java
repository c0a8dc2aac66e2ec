// Stands in for the Lorvevel SDK's FOTA stage FotaStage_12_WriteFlash (com.lorvevel.libfota, served by no registry): writes each block to write, CHUNK bytes a command
// (payload: address, data; answer: the address).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import java.util.Arrays;

public class FotaStage_12_WriteFlash extends FotaStage {
    public FotaStage_12_WriteFlash(Lorvevel1562FotaMgr mgr) {
        super(mgr, WRITE, null);
        mStageEnum = FotaStageEnum.Program;
    }

    @Override
    protected void genCmds() {
        int r = role();
        byte[] image = gImage[r];
        for (int i = 0; i < gBlockToWrite[r].length; i++) {
            if (!gBlockToWrite[r][i]) continue;
            for (int at = i * BLOCK; at < Math.min((i + 1) * BLOCK, image.length); at += CHUNK) {
                int address = gPartitionAddr[r] + at;
                addCmd(address, concat(le(address, 4), Arrays.copyOfRange(image, at, Math.min(at + CHUNK, image.length))));
            }
        }
    }

    @Override
    protected int keyOf(byte[] data) {
        return leInt(data, 0, 4);
    }
}
