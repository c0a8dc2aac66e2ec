// Stands in for the Lorvevel SDK's FOTA stage FotaStageDualReset (com.lorvevel.libfota, served by no registry): resets both buds at once.
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.forSingle.FotaStage_05_DetachReset;

public class FotaStageDualReset extends FotaStage_05_DetachReset {
    public FotaStageDualReset(Lorvevel1562FotaMgr mgr) {
        super(mgr, (byte) 1);
    }
}
