/*
 * Runnable that updates the game-mode button's text and padding from the reported state and
 * latency level. When the mode is enabled, level 2 shows the ultra low latency text and level 4
 * shows the low latency text, while disabled shows the off text. The left padding changes with the
 * text (5, 10 or 18 dp), while top and bottom stay at 4 dp and right at 0. It touches views, so it
 * must run on the main thread with the fragment's view present.
 */
package com.dallelor.smartwear.ui.fragment

import android.widget.TextView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.utils.DPUtil

class GamingModelUpdater(private val isEnable: Boolean, private val latencyLevel: Int, private val fragment: T11EquipmentsFragment) :
    Runnable {
    override fun run() {
        // 游戏模式开关
        if (isEnable) {
            // An enabled state with any level other than 2 or 4 matches no branch, so the text and
            // padding stay as they were.
            when (latencyLevel) {
                2 -> {
                    fragment.view!!.findViewById<TextView>(R.id.btn_game_mode)
                        .text = fragment.getString(R.string.device_ultra_low_latency)

                    fragment.view!!.findViewById<TextView>(R.id.btn_game_mode).setPadding(
                        DPUtil.dip2px(fragment.context, 5.0f), DPUtil.dip2px(
                            fragment.context, 4.0f
                        ), 0, DPUtil.dip2px(fragment.context, 4.0f)
                    )
                }

                4 -> {
                    fragment.view!!.findViewById<TextView>(R.id.btn_game_mode)
                        .text = fragment.getString(R.string.device_low_latency)

                    fragment.view!!.findViewById<TextView>(R.id.btn_game_mode).setPadding(
                        DPUtil.dip2px(fragment.context, 10.0f), DPUtil.dip2px(
                            fragment.context, 4.0f
                        ), 0, DPUtil.dip2px(fragment.context, 4.0f)
                    )
                }
            }
        } else {
            fragment.view!!.findViewById<TextView>(R.id.btn_game_mode)
                .text = fragment.getString(R.string.anc_off)

            // The shortest text gets the widest left padding, 18 dp.
            fragment.view!!.findViewById<TextView>(R.id.btn_game_mode).setPadding(
                DPUtil.dip2px(fragment.context, 18.0f), DPUtil.dip2px(
                    fragment.context, 4.0f
                ), 0, DPUtil.dip2px(fragment.context, 4.0f)
            )
        }
    }
}
