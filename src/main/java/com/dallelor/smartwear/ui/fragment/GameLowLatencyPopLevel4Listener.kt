/*
 * Selects the low latency option by sending SET_GAMING_LATENCY_LEVEL with 4, then closes the
 * latency popup.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View

import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation

class GameLowLatencyPopLevel4Listener(private val fragment: T11EquipmentsFragment) :
    View.OnClickListener {
    /**
     * 低延迟模式
     */
    override fun onClick(view: View?) {
        // Level 4 is the value GamingModelUpdater maps to the low latency label.
        fragment.eQGameSetMgr?.operation(Operation.SET_GAMING_LATENCY_LEVEL, 4)
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
