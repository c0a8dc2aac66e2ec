/*
 * Checks that each reply frame from the buds produces a callback in only the manager meant to
 * handle it. The same five frames go, in order, to an info manager and to an other-settings
 * manager. Both managers append what they report to one shared list. The test then compares that
 * list as a whole.
 */
package com.dallelor.smartwear.bluetooth.lorvevel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LorvevelManagerTest {
    /** A reply frame: EF 01 00 FF id(2) 11 22 size(4) status data. */
    private fun reply(id: Int, status: Int, vararg data: Int) = (intArrayOf(0xEF, 1, 0, 0xFF, id and 0xFF, id shr 8, 0x11, 0x22,
        13 + data.size, 0, 0, 0, status) + data).map { it.toByte() }.toByteArray()

    @Test
    fun eachReplyReachesOnlyItsManager() {
        val got = mutableListOf<String>()
        // The first constructor argument is a lambda that returns true, for both managers. Only
        // the two callbacks that the expected list names can add anything matching it.
        val info = LorvevelInfoMgr({ true }, object : LorvevelInfoMgr.HandleCallBackListener {
            override fun getFirmwareVerLorvevel(payload: ByteArray?, status: Int) { got += "version $status" }
            override fun getBatteryLorvevel(payload: ByteArray?, status: Int) { got += "battery ${payload!!.toList()} $status" }
        })
        val other = LorvevelOtherMgr({ true }, object : LorvevelOtherMgr.HandleCallBackListener {
            override fun getGameLorvevel(payload: ByteArray, status: Int) { got += "game" }
            override fun setGameLorvevel(status: Int) { got += "set game $status" }
            override fun getEQLorvevel(payload: ByteArray, status: Int) { got += "eq" }
            override fun setEQLorvevel(status: Int) { got += "set eq $status" }
        })
        // These six bytes carry the same id as the battery reply but end before the size and
        // status fields. The expected list shows that this frame adds no callback.
        val short = byteArrayOf(0xEF.toByte(), 1, 0, 0xFF.toByte(), 3, 1)
        for (frame in listOf(reply(0x0103, 0, 80, 70), reply(0x0402, 1), reply(0x0302, 0), reply(0x0503, 0), short)) {
            info.onReceiveData(frame)
            other.onReceiveData(frame)
        }
        // The order follows the frames: battery comes from the first frame and "set game 1" from
        // the second. Frames 0x0302 and 0x0503 and the short frame add nothing to either manager.
        assertEquals(listOf("battery [80, 70] 0", "set game 1"), got)
    }
}
