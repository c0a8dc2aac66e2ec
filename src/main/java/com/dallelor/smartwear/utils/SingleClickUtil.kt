/*
 * Filters repeated taps through shared top-level state: a tap on a new button id is always
 * accepted, while the same id is accepted only more than 800 ms after its last accepted tap.
 */
package com.dallelor.smartwear.utils

var lastClickTime: Long = 0L
var lastBtnId = -99
@JvmName("setLastBtnIdOf") fun setLastBtnId(id: Int) { lastBtnId = id }

fun isSingleClick(nowId: Int): Boolean {
    val currentTime = System.currentTimeMillis()
    if (lastBtnId == nowId) {
        // Rejected taps leave lastClickTime alone: for id 7, a tap at 1000 ms passes, one at 1500
        // fails and one at 1900 passes.
        if (currentTime - lastClickTime > 800) {
            lastClickTime = currentTime
            return true
        }
    } else {
        lastBtnId = nowId
        lastClickTime = currentTime
        return true
    }
    return false
}
@JvmName("isSingleClickOf") fun Int.isSingleClick() = isSingleClick(this)
