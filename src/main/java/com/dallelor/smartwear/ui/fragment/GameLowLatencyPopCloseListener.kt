package com.dallelor.smartwear.ui.fragment

import android.view.View

class GameLowLatencyPopCloseListener(private val fragment: T11EquipmentsFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Closing while game mode is on sends operation 1 before dismissing.
        if (fragment.isGameOpen) {
            fragment.eQGameSetMgr?.operation(1)
        }
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
