// Stands in for the Lorvevel SDK's FOTA stage FotaStage_ResumeDsp (com.lorvevel.libfota, served by no registry): resumes the bud's audio DSP after an update.
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_ResumeDsp extends FotaStage {
    public FotaStage_ResumeDsp(Lorvevel1562FotaMgr mgr) {
        super(mgr, RESUME_DSP, new byte[0]);
    }
}
