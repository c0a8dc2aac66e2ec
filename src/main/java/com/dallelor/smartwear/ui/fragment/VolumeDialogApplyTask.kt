/*
 * Runnable that sends the chosen transparency volume to the device as SET_APT_VOLUME with
 * volume.volumeLevel.
 */
package com.dallelor.smartwear.ui.fragment

import com.dallelor.smartwear.bean.RealsilVolumeBean
import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation

class VolumeDialogApplyTask(
    private val fragment: T11EquipmentsFragment,
    private val volume: RealsilVolumeBean
) : Runnable {
    override fun run() {
        // Nothing is sent while eQGameSetMgr is null.
        fragment.eQGameSetMgr?.operation(Operation.SET_APT_VOLUME, volume.volumeLevel)
    }
}
