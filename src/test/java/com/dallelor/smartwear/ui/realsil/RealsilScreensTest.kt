/*
 * Tests the realsil device screens against simulated earbuds and a local backend. The screens
 * cover connection and noise control, the settings hub, listening modes, key mapping, and the
 * other-settings list with its EQ picker. Each test opens a screen for one MAC address, taps rows
 * and checks the earbud state after a settle. Rows are reached through item() and row(). The setup
 * starts a server, points smartwear.backend at it, enables the Bluetooth adapter and resets the
 * shared battery cache.
 */
package com.dallelor.smartwear.ui.realsil

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.ui.UserManualActivity
import com.dallelor.smartwear.ui.dialogList
import com.dallelor.smartwear.ui.dialogRow
import com.dallelor.smartwear.ui.closeScreens
import com.dallelor.smartwear.ui.open
import com.dallelor.smartwear.ui.realsil
import com.dallelor.smartwear.ui.row
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.internal.Earbud
import com.realsil.sdk.bbpro.model.KeyMmiSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Row [i] of a list view, laid out so that its views exist. */
fun ListView.item(i: Int): View {
    // Measuring and laying out at an exact 1000x3000 makes the list create its row views.
    // getChildAt(i) matches adapter position i only while the first visible row is row 0.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 3000)
    return getChildAt(i)
}

@RunWith(RobolectricTestRunner::class)
class RealsilScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BatteryUtil.resetBatteryValue() // the app-wide battery cache outlives earlier tests' screens
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    /** The earbuds at [address], connected as the device screens connect them. */
    private fun connected(address: String): Earbud {
        // After the connect call, settle(200) gives the connection time to complete before the
        // earbud record is returned.
        BeeProManager.getInstance(app).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
        settle(200)
        return Earbud.of(address)
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one. It
     * returns null when none was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun connectScreenSwitchesNoiseControlAndOpensSettings() {
        val bud = Earbud.of("00:11:22:33:55:01")
        val a = realsil(DeviceConnActivity::class.java, "T11", bud.address).setup().get()
        settle(1500)
        assertTrue(bud.connected)
        val rows = a.findViewById<RecyclerView>(R.id.ancRecyclerV)
        // Row 1 turns on noise cancelling, row 0 switches to ambient sound with noise cancelling
        // off, and row 2 turns both off.
        rows.row(1).performClick(); settle(200)
        assertTrue(bud.ancEnabled)
        rows.row(0).performClick(); settle(200)
        assertTrue(bud.aptEnabled && !bud.ancEnabled)
        rows.row(2).performClick(); settle(200)
        assertFalse(bud.aptEnabled || bud.ancEnabled)
        a.findViewById<View>(R.id.setBtn).performClick()
        assertEquals(SettingActivity::class.java.name, nextStarted())
        assertFalse(a.isFinishing)
    }

    @Test
    fun connectScreenOfARefusedAreaStaysForItsDialog() {
        val bud = Earbud.of("00:11:22:33:55:06")
        app.getSharedPreferences("GaiaControlPreferences", 0).edit().putString("Device Bluetooth address", bud.address).commit()
        // The server's block list takes the address without colons. The stored preference holds
        // the same address.
        server.blocked.add("001122335506")
        val a = realsil(DeviceConnActivity::class.java, "T11C", bud.address).setup().get()
        settle(1500)
        assertTrue(bud.connected)
        // A refused area still connects, but no screen is started and the shown dialog keeps the
        // screen open.
        assertEquals(null, nextStarted())
        assertFalse(a.isFinishing)
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun settingsHubShowsBatteryOpensItsRowsAndDisconnects() {
        val bud = connected("00:11:22:33:55:02")
        bud.rightBattery = 43
        val a = realsil(SettingActivity::class.java, "T11", bud.address).setup().get()
        settle(800)
        assertTrue(a.versionBean!!.downUrl.contains("/T11_")) // the version check ran for the model's type
        assertEquals(80, a.findViewById<ProgressBar>(R.id.left_progressbar).progress)
        // A right reading of 43 is expected to show as 50, so the bars do not show the raw number.
        // The left bar is expected at 80.
        assertEquals(50, a.findViewById<ProgressBar>(R.id.right_progressbar).progress)
        val list = a.findViewById<ListView>(R.id.listview)
        val opened = (0 until list.adapter.count).map {
            list.performItemClick(list.item(it), it, 0); settle(900) // taps on one view id count once per 800 ms
            nextStarted()
        }
        // The five rows open these screens in this order, and row 3 is the firmware row.
        assertEquals(listOf(ListeningModeActivity::class, KeySetActivity::class, T11OtherSetActivity::class,
            FirmwareUpdateActivity::class, UserManualActivity::class).map { it.java.name }, opened)
        a.findViewById<View>(R.id.break_conn).performClick(); settle(200)
        assertFalse(bud.connected)
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun listeningModeScreenReadsAndSetsTheCycle() {
        val bud = connected("00:11:22:33:55:03")
        val a = realsil(ListeningModeActivity::class.java, "T11", bud.address).setup().get()
        settle(300)
        val list = a.findViewById<ListView>(R.id.ancListView)
        val checked = { i: Int -> list.item(i).findViewById<android.widget.CheckBox>(R.id.selected).isChecked }
        // Row 1 starts checked. Tapping row 0 sets cycle 2 on the earbuds and moves the check to
        // row 0.
        assertTrue(checked(1) && !checked(0))
        list.item(0).performClick(); settle(300)
        assertEquals(2, bud.listeningModeCycle)
        assertTrue(checked(0) && !checked(1))
    }

    @Test
    fun keyScreenReadsChangesAndRestoresTheKeyMap() {
        val bud = connected("00:11:22:33:55:04")
        bud.keys.add(KeyMmiSettings(0, 0, 2, 0x01)) // a double click on neither bud: not one of the screen's four
        val a = realsil(KeySetActivity::class.java, "T11", bud.address).setup().get()
        settle(300)
        // Finds the key entry by side and click type. The `and 0xff` reads the byte as unsigned,
        // so a value such as 0xd1 compares as 209 rather than a negative number.
        val mmi = { side: Int, click: Int -> bud.keys.first { it.bud.toInt() == side && it.clickType.toInt() == click }.mmiIndex.toInt() and 0xff }
        // left double click: row 3 = next track (0x34); right long press: row 4 = volume up (0x30)
        a.findViewById<RecyclerView>(R.id.left_group).row(3).performClick(); settle(300)
        a.findViewById<RecyclerView>(R.id.right_group2).row(4).performClick(); settle(300)
        assertEquals(0x34, mmi(1, 2))
        assertEquals(0x30, mmi(2, 4))
        a.findViewById<View>(R.id.restoreRight).performClick(); settle(300)
        // After restoring, all four mappings, listed as left double, left long, right double and
        // right long, equal these values. This includes the left double click changed above.
        assertEquals(listOf(0x35, 0x09, 0x34, 0xd1), listOf(mmi(1, 2), mmi(1, 4), mmi(2, 2), mmi(2, 4)))
    }

    @Test
    fun otherSettingsScreenTogglesGamingAndPicksAnEqListedOnce() {
        val bud = connected("00:11:22:33:55:05")
        val a = realsil(T11OtherSetActivity::class.java, "T11", bud.address).setup().get()
        settle(300)
        val list = a.findViewById<ListView>(R.id.otherSetList)
        // Three taps from the starting state leave gaming switched on, as the assertion expects.
        repeat(3) { list.item(1).performClick(); settle(500) } // each toggle makes the earbuds report their EQ entries again
        assertTrue(bud.gamingEnabled)
        assertTrue(list.item(1).findViewById<android.widget.Switch>(R.id.selected).isChecked)
        list.item(0).performClick(); settle(300)
        // The picker has as many rows as the earbuds report, even though they reported three
        // times, so no entry is listed twice.
        assertEquals(bud.eq[1].size, a.dialogList("eqDialog").adapter!!.itemCount)
        a.dialogRow("eqDialog", 2).performClick(); settle(300)
        assertEquals(2, bud.activeEq[1])
        val name = a.resources.getStringArray(R.array.eq_names)[2]
        // Once a preset is chosen, the row label has the form "<eq_model> (<preset name>)", using
        // the name at the chosen index.
        assertEquals(a.getString(R.string.eq_model) + " (" + name + ")", list.item(0).findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun eqPickerOpenWhileTheScreenIsRecreatedIsClosed() {
        val bud = connected("00:11:22:33:55:07")
        val c = realsil(T11OtherSetActivity::class.java, "T11", bud.address).setup()
        settle(300)
        c.get().findViewById<ListView>(R.id.otherSetList).item(1).performClick(); settle(500) // the earbuds report their EQ entries
        c.get().findViewById<ListView>(R.id.otherSetList).item(0).performClick(); settle(300)
        c.get().dialogList("eqDialog")
        // recreate() rebuilds the screen. The EQ dialog fragment open before it must not survive
        // into the new instance.
        val a = c.recreate().get()
        settle(300)
        assertEquals(null, a.supportFragmentManager.findFragmentByTag("eqDialog"))
    }

    /** The list hands row 0's view to row 1 as it scrolls: the row shows its switch and a tap toggles gaming. */
    @Test
    fun otherSettingsRowInARecycledViewIsItsOwn() {
        val bud = connected("00:11:22:33:55:08")
        val a = realsil(T11OtherSetActivity::class.java, "T11", bud.address).setup().get()
        settle(300)
        val list = a.findViewById<ListView>(R.id.otherSetList)
        // Row 0's view is passed in as the convertView for row 1, as a list does when it recycles
        // views.
        val row = list.adapter.getView(1, list.adapter.getView(0, null, list), list)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.selected).visibility)
        row.performClick(); settle(500)
        assertTrue(bud.gamingEnabled)
    }
}
