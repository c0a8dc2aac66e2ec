/*
 * Exercises the Realsil connection, key and other-settings managers against an Earbud model
 * connected through BeeProManager. Each listener callback appends a string to the shared calls
 * list, and the tests read the earbud's fields back directly. Every manager goes through
 * listening(), which calls addCallback and keeps a reference so that tearDown removes each
 * callback after the test. A test issues an operation, settles, then checks the strings and the
 * earbud state.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.bluetooth.BluetoothAdapter
import com.dallelor.smartwear.bean.RealsilKeySetBean
import com.dallelor.smartwear.bean.RealsilLanguageBean
import com.dallelor.smartwear.settle
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.realsil.sdk.bbpro.internal.Earbud
import com.realsil.sdk.bbpro.model.DeviceInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealsilManagersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This list is shared by the listeners of a test. It is rebuilt for each test, since JUnit
     * creates a new instance per test method.
     */
    private val calls = mutableListOf<String>()
    private val managers = mutableListOf<RManager>()

    @After
    fun tearDown() = managers.forEach { it.removeCallback() }

    /**
     * This must be called before the operations whose callbacks a test expects; a manager that
     * isn't registered gets none.
     */
    private fun <M : RManager> M.listening() = apply { addCallback(); managers += this }

    /**
     * Each test passes its own address, and Earbud.of gives back the model for that address for
     * direct reads and writes.
     */
    private fun connect(address: String): Earbud {
        com.realsil.sdk.bbpro.BeeProManager.getInstance(app).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
        settle(200)
        return Earbud.of(address)
    }

    private val conn = object : ConnManager.ManagerListener {
        override fun rConnected() {}
        override fun rDisConnected() {}
        override fun rFailed() { calls += "failed" }
        override fun rRefreshView(deviceInfo: DeviceInfo?) {
            // APT is checked first, so a state with both flags set records "apt".
            calls += if (deviceInfo!!.isAptEnabled) "apt" else if (deviceInfo.isAncEnabled) "anc" else "off"
        }
        override fun rStateDataPrepared() {}
    }

    @Test
    fun connManagerUsesTheReportedAncGroupAndRefreshesOnEachChange() {
        val bud = connect("00:11:22:33:77:01")
        bud.ancGroupIndex = 1
        val m = ConnManager(app, conn).listening()
        m.operation(ConnManager.Conn.QUERY_LISTENER_MODE); settle(100)
        m.operation(ConnManager.Conn.SET_ANC_ON); settle(100)
        assertEquals(1, bud.ancGroupIndex)
        m.operation(ConnManager.Conn.ENABLE_APT); settle(100)
        m.operation(ConnManager.Conn.DISABLE); settle(100)
        m.operation(ConnManager.Conn.T11_OPEN_ANC); settle(100)
        // T11_OPEN_ANC puts the group index at 0, unlike SET_ANC_ON.
        assertEquals(0, bud.ancGroupIndex)
        m.operation(ConnManager.Conn.ALL_OFF); settle(100)
        assertEquals("off", calls.last())
        // Each operation maps to one state in turn: QUERY gives off, SET_ANC_ON gives anc,
        // ENABLE_APT gives apt, DISABLE gives off, T11_OPEN_ANC gives anc and ALL_OFF gives off.
        assertEquals(listOf("off", "anc", "apt", "off", "anc", "off"), calls.distinctUntilChanged())
    }

    /**
     * This keeps the first item and each item that differs from the one before it. For example,
     * [off, off, anc, anc, off] becomes [off, anc, off].
     */
    private fun List<String>.distinctUntilChanged() = filterIndexed { i, s -> i == 0 || this[i - 1] != s }

    @Test
    fun keyManagerReadsClickTypes2And4AndWritesBudScenarioClickMmi() {
        val bud = connect("00:11:22:33:77:02")
        var read: List<RealsilKeySetBean> = emptyList()
        val m = KeySettingManager(app, object : KeySettingManager.ManagerListener {
            override fun mgrDisConnected() {}
            override fun mgrGetMmiList(list: List<RealsilKeySetBean>) { read = list }
            override fun mgrSetMmi(isSuccess: Boolean) { calls += "set $isSuccess" }
            override fun mgrStatePrepared() {}
        }).listening()
        settle(100)
        // Only click types 2 and 4 are read, for buds 1 and 2. The mmi is a byte, so values above
        // 127 print as negative numbers.
        assertEquals(listOf("1 2 53", "1 4 9", "2 2 52", "2 4 -47"), read.map { "${it.bud} ${it.clickType} ${it.mmi}" })
        m.setKeyMmiMap(RealsilKeySetBean(2, 0, 4, 0x30.toByte()))
        // Bud 3 is not in the list that was read. The first write reports true and this second one
        // reports false.
        m.setKeyMmiMap(RealsilKeySetBean(3, 0, 4, 0x30.toByte()))
        settle(100)
        assertEquals(listOf("set true", "set false"), calls)
        // Only the entry for bud 2 at click type 4 is checked for the new mmi index.
        assertEquals(0x30.toByte(), bud.keys.first { it.bud.toInt() == 2 && it.clickType.toInt() == 4 }.mmiIndex)
    }

    @Test
    fun eqReportsFollowTheModeAndTheActiveEntry() {
        val bud = connect("00:11:22:33:77:03")
        val params = mutableListOf<EqIndex>()
        val active = mutableListOf<Int>()
        var gaming = ""
        val m = OtherSettingManager(app, object : OtherSettingManager.ManagerListener {
            override fun mgrGetGamingModel(isEnable: Boolean, latencyLevel: Int) { gaming = "$isEnable $latencyLevel" }
            override fun mgrGetEqParam(eqIndex: EqIndex?, entryNum: Int) { params += eqIndex!! }
            override fun mgrSetEqIndex(isSuccess: Boolean) { calls += "set $isSuccess" }
            override fun mgrActiveEqIndex(index: Int) { active += index }
            override fun mgrClearList() {}
            override fun mgrGetSupportedLanguages(supportedLangs: ArrayList<RealsilLanguageBean>, currentLanguage: String?) {}
            override fun mgrGetAPTVolume(level: Float) {}
            override fun mgrGetEarDetection(isEnable: Boolean) { calls += "ear $isEnable" }
        }).listening()
        // This single query also brings the five EQ entries and the active index 0 to the
        // listener.
        m.operation(OtherSettingManager.Operation.GET_GAMING_MODEL); settle(200)
        assertEquals("false 0", gaming)
        assertEquals(listOf(0, 1, 2, 3, 4), params.map { it.index })
        assertEquals(listOf(0), active)

        // Choosing the fourth entry writes index 3 to the bud and reports 3 as the new active
        // index.
        m.setEqEntryIndex(params[3]); settle(200)
        assertEquals(3, bud.activeEq[0])
        assertEquals(listOf(0, 3), active)

        // The changed entry sits in the second EQ set. It only comes back after the toggle, which
        // shows that the list is reread for the new mode.
        bud.eq[1][2] = byteArrayOf(2, 9, 9)
        params.clear()
        m.operation(OtherSettingManager.Operation.TOGGLE_GAMING_MODEL); settle(200)
        assertArrayEquals(byteArrayOf(2, 9, 9), params[2].eqData)
        // The longer settle leaves time for the report that follows the level change.
        m.operation(OtherSettingManager.Operation.SET_GAMING_LATENCY_LEVEL, 2); settle(800)
        assertEquals("true 2", gaming)

        active.clear()
        m.operation(OtherSettingManager.Operation.GET_EAR_DETECTION); settle(200)
        // "set true" comes from the earlier setEqEntryIndex. The ear-detection query adds its own
        // report and no active-index report.
        assertEquals(listOf("set true", "ear true"), calls)
        assertEquals(emptyList<Int>(), active)
    }

    @Test
    fun gamingReportsGoOnAfterTheBudsRefuseALatencyLevel() {
        connect("00:11:22:33:77:04")
        var gaming = ""
        val m = OtherSettingManager(app, object : OtherSettingManager.ManagerListener {
            override fun mgrGetGamingModel(isEnable: Boolean, latencyLevel: Int) { gaming = "$isEnable $latencyLevel" }
            override fun mgrGetEqParam(eqIndex: EqIndex?, entryNum: Int) {}
            override fun mgrSetEqIndex(isSuccess: Boolean) {}
            override fun mgrActiveEqIndex(index: Int) {}
            override fun mgrClearList() {}
            override fun mgrGetSupportedLanguages(supportedLangs: ArrayList<RealsilLanguageBean>, currentLanguage: String?) {}
            override fun mgrGetAPTVolume(level: Float) {}
            override fun mgrGetEarDetection(isEnable: Boolean) {}
        }).listening()
        m.operation(OtherSettingManager.Operation.SET_GAMING_LATENCY_LEVEL, 5); settle(800) // game mode on, level refused
        m.operation(OtherSettingManager.Operation.TOGGLE_GAMING_MODEL); settle(200)
        // After the refused level, the toggle still brings a report, and that report shows game
        // mode off at level 0.
        assertEquals("false 0", gaming)
    }
}
