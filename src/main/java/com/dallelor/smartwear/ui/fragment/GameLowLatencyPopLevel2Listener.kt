/*
 * Selects the ultra low latency option by sending SET_GAMING_LATENCY_LEVEL with 2, then closes the
 * latency popup.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View

import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation

class GameLowLatencyPopLevel2Listener(private val fragment: T11EquipmentsFragment) :
    View.OnClickListener {
    /**
     * 超低延迟模式
     */
    override fun onClick(view: View?) {
        // Level 2 is the value GamingModelUpdater maps to the ultra low latency label.
        fragment.eQGameSetMgr?.operation(Operation.SET_GAMING_LATENCY_LEVEL, 2)
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
