package com.dallelor.smartwear.ui.fragment

import android.view.View

class GameLowLatencyPopLevel4Listener(private val fragment: T11EquipmentsFragment) :
            /**
             * 低延迟模式
             */
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Level 4 is the value GamingModelUpdater labels as low latency.
        fragment.eQGameSetMgr?.operation(6, 4)
        fragment.mGameLowLatencylevelPopup.dismiss()
    }
}
