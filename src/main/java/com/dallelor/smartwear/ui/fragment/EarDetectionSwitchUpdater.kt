/*
 * Runnable that sets the ear-detection switch to the given state; it must run on the main thread.
 */
package com.dallelor.smartwear.ui.fragment

import android.widget.Switch

import com.dallelor.smartwear.R

class EarDetectionSwitchUpdater(private val isEnable: Boolean, private val fragment: T11EquipmentsFragment) :
    Runnable {
    override fun run() {
        // 佩戴检测开关
        fragment.view!!.findViewById<Switch>(R.id.selected_ear_detection).isChecked = isEnable
    }
}
