package com.dallelor.smartwear.ui.fragment

import com.dallelor.smartwear.bean.RealsilVolumeBean

class VolumeDialogApplyTask(
    private val fragment: T11EquipmentsFragment,
    private val volume: RealsilVolumeBean
) : Runnable {
    override fun run() {
        // Sends volumeLevel with operation 9; nothing is sent while eQGameSetMgr is null.
        fragment.eQGameSetMgr?.operation(9, volume.volumeLevel)
    }
}
