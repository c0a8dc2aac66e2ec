/*
 * TimerTask that repeatedly asks the device for its gaming mode and cancels the fragment's timer
 * once gameCheck exceeds 1.
 */
package com.dallelor.smartwear.ui.fragment

import java.util.TimerTask

import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation

import kotlin.jvm.internal.Ref

class EqGameTimerTask(
    private val timeout: Ref.IntRef,
    private val fragment: T11EquipmentsFragment
) : TimerTask() {
    override fun run() {
        try {
            // The IntRef is shared with the creator, so it sees how many ticks ran.
            timeout.element++
            fragment.eQGameSetMgr?.operation(Operation.GET_GAMING_MODEL)
            if (fragment.gameCheck > 1) {
                fragment.timerCancel()
            }
        } catch (e: Exception) {
            // Catching here keeps an exception from ending the Timer's thread.
            e.printStackTrace()
        }
    }

}
