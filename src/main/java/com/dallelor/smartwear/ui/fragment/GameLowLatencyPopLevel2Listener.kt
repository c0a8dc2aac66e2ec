package com.dallelor.smartwear.ui.fragment

import android.view.View

class GameLowLatencyPopLevel2Listener(private val fragment: T11EquipmentsFragment) :
            /**
             * 超低延迟模式
             */
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Level 2 is the value GamingModelUpdater labels as ultra low latency.
        fragment.eQGameSetMgr?.operation(6, 2)
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
