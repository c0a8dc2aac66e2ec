// Stands in for the Lorvevel SDK's FOTA stage FotaStage_13_GetEraseStatus (com.lorvevel.libfota, served by no registry): takes the image and asks whether its
// range of the partition is blank (payload: start address, length; answer: 1 blank, 0 not). A blank range needs no
// compare and no erase. An image that is missing, empty or larger than the partition is refused.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import java.io.InputStream;
import java.util.Arrays;

public class FotaStage_13_GetEraseStatus extends FotaStage {
    private final byte[] mImage;

    public FotaStage_13_GetEraseStatus(Lorvevel1562FotaMgr mgr, InputStream image) {
        super(mgr, GET_ERASE_STATUS, null);
        mImage = image == null ? null : readAll(image);
        mStageEnum = FotaStageEnum.Erase;
    }

    @Override
    protected void genCmds() {
        gImage[role()] = mImage;
        addCmd(0, concat(le(gPartitionAddr[role()], 4), le(mImage == null ? 0 : mImage.length, 4)));
    }

    @Override
    protected void parse(byte[] data) {
        int r = role();
        if (mImage == null || mImage.length == 0) {
            setError(FotaErrorEnum.EXCEPTION);
        } else if (mImage.length > gPartitionLen[r]) {
            setError(FotaErrorEnum.IMAGE_TOO_LARGE);
        } else {
            gBlockToWrite[r] = new boolean[(mImage.length + BLOCK - 1) / BLOCK];
            Arrays.fill(gBlockToWrite[r], true);
            boolean isBlank = data[0] != 0;
            mSkipType = isBlank ? SKIP_TYPE.CompareErase_stages : SKIP_TYPE.None;
            planBlocks(!isBlank);
        }
    }
}
