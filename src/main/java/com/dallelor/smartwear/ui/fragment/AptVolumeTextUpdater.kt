/*
 * Runnable that sets the label of the fragment's vocal-mode button from a transparency volume
 * level; because it changes a view, it must run on the main thread, and the fragment's view must
 * exist or view!! throws.
 */
package com.dallelor.smartwear.ui.fragment

import android.widget.TextView

import com.dallelor.smartwear.R

class AptVolumeTextUpdater(private val level: Float, private val fragment: T11EquipmentsFragment) :
    Runnable {
    override fun run() {
        // toInt truncates, so 15.7 shows the high text; any other level, such as 13 or 14, falls
        // to the off text.
        when (level.toInt()) {
            15 -> {
                // 通透音量最高
                fragment.view!!.findViewById<TextView>(R.id.btn_vocal_mode)
                    .text = fragment.getString(R.string.apt_voice_volume_high)
            }

            12 -> {
                // 通透音量最低
                fragment.view!!.findViewById<TextView>(R.id.btn_vocal_mode)
                    .text = fragment.getString(R.string.apt_voice_volume_low)
            }

            else -> {
                fragment.view!!.findViewById<TextView>(R.id.btn_vocal_mode)
                    .text = fragment.getString(R.string.anc_off)
            }
        }
    }
}
