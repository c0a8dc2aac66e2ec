// Stands in for the Lorvevel SDK's FOTA stage FotaStage_ReclaimNvkey (com.lorvevel.libfota, served by no registry): makes room for an NV value of the given size (payload: u16).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_ReclaimNvkey extends FotaStage {
    public FotaStage_ReclaimNvkey(Lorvevel1562FotaMgr mgr, short size) {
        super(mgr, RECLAIM_NVKEY, le(size, 2));
    }
}
