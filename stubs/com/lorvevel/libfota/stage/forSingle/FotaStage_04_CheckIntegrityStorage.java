// Stands in for the Lorvevel SDK's FOTA stage FotaStage_04_CheckIntegrityStorage (com.lorvevel.libfota, served by no registry): asks the bud for the CRC-32 of the image it
// now holds (payload: start address, length; answer: u32, then 1 if the bud takes the image, 0 if it refuses it) and
// fails unless it is the image's own and taken.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_04_CheckIntegrityStorage extends FotaStage {
    private byte[] mImage;

    public FotaStage_04_CheckIntegrityStorage(Lorvevel1562FotaMgr mgr) {
        super(mgr, CHECK_INTEGRITY, null);
        mStageEnum = FotaStageEnum.Verify;
    }

    /** The image to check: the one this role is sending. */
    protected byte[] image() {
        return gImage[role()];
    }

    @Override
    protected void genCmds() {
        mImage = image();
        addCmd(0, concat(le(gPartitionAddr[role()], 4), le(mImage == null ? 0 : mImage.length, 4)));
    }

    @Override
    protected void parse(byte[] data) {
        if (mImage == null) setError(FotaErrorEnum.EXCEPTION);
        else if ((leInt(data, 0, 4) & 0xFFFFFFFFL) != crc(mImage, 0, mImage.length) || data[4] == 0) setError(FotaErrorEnum.INTEGRITY_CHECK_FAIL);
    }
}
