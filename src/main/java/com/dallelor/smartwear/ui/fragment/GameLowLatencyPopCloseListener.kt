/*
 * Close handler for the latency-level popup that may send TOGGLE_GAMING_MODEL before dismissing
 * it.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View

import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation

class GameLowLatencyPopCloseListener(private val fragment: T11EquipmentsFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // The command is sent only when isGameOpen is true, and the popup is dismissed either way.
        if (fragment.isGameOpen) {
            fragment.eQGameSetMgr?.operation(Operation.TOGGLE_GAMING_MODEL)
        }
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
