// Stands in for the Lorvevel SDK's FOTA stage FotaStage_WriteNV (com.lorvevel.libfota, served by no registry): writes an NV value (payload: key u16, value).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_WriteNV extends FotaStage {
    public FotaStage_WriteNV(Lorvevel1562FotaMgr mgr, int key, byte[] value) {
        super(mgr, WRITE_NV, concat(le(key, 2), value));
    }
}
