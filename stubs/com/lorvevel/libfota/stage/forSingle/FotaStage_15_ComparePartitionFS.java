// Stands in for the Lorvevel SDK's FOTA stage FotaStage_15_ComparePartitionFS (com.lorvevel.libfota, served by no registry): checks the file-system partition against the
// file-system image file, as FotaStage_04_CheckIntegrityStorage does.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FotaStage_15_ComparePartitionFS extends FotaStage_04_CheckIntegrityStorage {
    private final File mFile;

    public FotaStage_15_ComparePartitionFS(Lorvevel1562FotaMgr mgr, File fileSystemBin) {
        super(mgr);
        mFile = fileSystemBin;
    }

    @Override
    protected byte[] image() {
        try {
            return mFile == null ? null : readAll(new FileInputStream(mFile));
        } catch (IOException e) {
            return null;
        }
    }
}
