/*
 * Robolectric tests of the home screen: each one sets up shadow earbuds, the saved device map and
 * server state through the Home fixture, builds MainActivity, then checks its rows, dialogs, the
 * intents it starts and what it saves. Work the activity starts may finish on other threads, so
 * steps that change state are followed by settle() before asserting. Started activities are read
 * back with h.next() rather than run, except where a test builds one itself.
 */
package com.dallelor.smartwear

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.ui.BlueSettingActivity
import com.dallelor.smartwear.ui.DeviceDetailsActivity
import com.dallelor.smartwear.ui.LoginActivity
import com.dallelor.smartwear.ui.T11DeviceDetailsActivity
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.getDeviceMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Home, backend server and
     * signed-in user; stop() shuts that server after the test.
     */
    private val h = Home()
    private val a = "00:1A:7D:DA:71:01"
    private val b = "00:1A:7D:DA:71:02"

    @After
    fun stop() = h.server.stop()

    /**
     * setup() takes the activity through create, start and resume; the two-second settle lets its
     * startup loading land before rows are looked up.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(2000) }

    /**
     * A row that has not been laid out yields null, and the !! fails the test at that point.
     */
    private fun row(home: Activity, i: Int) = home.findViewById<RecyclerView>(R.id.rv_devices).findViewHolderForAdapterPosition(i)!!.itemView

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsSlidesAdUpdatePromptAndRememberedEarbuds() {
        // The version the server announces here is what the update-title dialog check below
        // depends on.
        h.server.setAppVersion("1.0.14", 32, false)
        h.pair(h.earbud(a, "PaMu Quiet Mini", connected = true))
        // a is paired and connected, b only remembered: row 0 shows the saved name "My buds"
        // rather than the Bluetooth name, with the setup state, while b's row offers connect.
        h.remember(BluetoothBean(a, "PaMu Quiet Mini", "My buds", 1, false), BluetoothBean(b, "PaMu Z1", "PaMu Z1", 1, false))
        val home = home().get()
        assertEquals(3, home.findViewById<ViewPager2>(R.id.vp_banner).adapter!!.itemCount)
        val dialogs = ShadowDialog.getShownDialogs()
        assertTrue(dialogs.any { it.findViewById<View>(R.id.msgImg) != null })
        assertTrue(dialogs.any { it.findViewById<TextView>(R.id.titleDialog)?.text == home.getString(R.string.update_title) })
        assertEquals("My buds", text(row(home, 0), R.id.name))
        assertEquals(home.getString(R.string.setup), text(row(home, 0), R.id.state))
        assertEquals(home.getString(R.string.connect), text(row(home, 1), R.id.state))
    }

    @Test
    fun resultsOfDeviceScreensLeadWhereTheCodeSays() {
        val bud = h.earbud(a, "PaMu Quiet Mini", connected = true)
        h.pair(bud)
        h.remember(BluetoothBean(a, "PaMu Quiet Mini", "PaMu Quiet Mini", 1, false))
        val c = home()
        val home = c.get()
        row(home, 0).performClick()
        val details = h.next()!!
        // Disconnected (RESULT_OK): the states are redrawn.
        shadowOf(bud).setConnected(false)
        // Pausing before the result and resuming after follows the order of a real return from the
        // details screen.
        c.pause()
        shadowOf(home).receiveResult(details, Activity.RESULT_OK, null)
        c.resume()
        settle(200)
        assertEquals(home.getString(R.string.connect), text(row(home, 0), R.id.state))
        // Logged out or account deleted (101): the login screen.
        shadowOf(home).receiveResult(details, 101, null)
        // Result code 101 starts the login screen and finishes the home within the same call, with
        // no settle needed.
        assertEquals(LoginActivity::class.java.name, h.next()!!.component!!.className)
        assertTrue(home.isFinishing)
        // A refused sales area (GlobalUtil.isExit): the home closes too.
        GlobalUtil.isExit = true
        // A fresh home finds the flag set, finishes itself during setup and clears the flag again.
        assertTrue(home().get().isFinishing)
        assertFalse(GlobalUtil.isExit)
    }

    @Test
    fun rememberedEarbudsOpenTheirScreenAndLongClickUnbinds() {
        h.pair(h.earbud(a, "PaMu Z1"), h.earbud(b, "PaMu Quiet Mini"))
        // b is also bound on the server, so its removal there can be seen after the long click.
        h.api("/watch/addDevice?member_uid=${h.uid}&device_name=PaMu%20Quiet%20Mini&device_sequence_code=$b")
        h.remember(BluetoothBean(a, "PaMu Z1", "PaMu Z1", 1, false), BluetoothBean(b, "PaMu Quiet Mini", "Mini", 1, false))
        val home = home().get()
        row(home, 0).performClick()
        val open = h.next()!!
        // The Z1 opens the T11 details screen, and by then the app has stored its address in the
        // GAIA preferences and device type 4.
        assertEquals(T11DeviceDetailsActivity::class.java.name, open.component!!.className)
        assertEquals(a, (open.getSerializableExtra("bean") as BluetoothBean).address)
        assertEquals(a, h.prefs.getString("Device Bluetooth address", ""))
        assertEquals(4, runBlocking { getDevType(h.app).first() })
        assertTrue(h.bound().contains(b))
        // A long click on b's row unbinds it: after a second's settle the server no longer lists
        // it, the saved map keeps only a, and the list shrinks to one row.
        row(home, 1).performLongClick()
        settle(1000)
        assertFalse(h.bound().contains(b))
        assertEquals(setOf(a), getDeviceMap(h.app)!!.keys)
        assertEquals(1, home.findViewById<RecyclerView>(R.id.rv_devices).adapter!!.itemCount)
    }

    @Test
    fun scanDialogDiscoversEarbudsAndOpensTheirSettings() {
        val home = home().get()
        home.findViewById<View>(R.id.scan_device).performClick()
        settle(300)
        // The scan button starts Bluetooth discovery; the found-device broadcast then adds the
        // earbud to the dialog's list.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        home.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, h.earbud(a, "PaMu Quiet")))
        settle(300)
        val scan = home.supportFragmentManager.findFragmentByTag("scan") as DialogFragment
        scan.requireView().findViewById<RecyclerView>(R.id.rv_devices_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Choosing the row and pressing connect starts BlueSettingActivity with that earbud and
        // saves device type 1, its address and transport type 1.
        scan.requireView().findViewById<View>(R.id.connect_btn).performClick()
        val open = h.next()!!
        assertEquals(BlueSettingActivity::class.java.name, open.component!!.className)
        assertEquals(a, (open.getSerializableExtra("bean") as BluetoothBean).address)
        assertEquals(1, runBlocking { getDevType(h.app).first() })
        assertEquals(a, h.prefs.getString("Device Bluetooth address", ""))
        assertEquals(1, h.prefs.getInt("Transport type", -1))
        settle(300)
        // The dialog is gone once the extra settle has run.
        assertNull(home.supportFragmentManager.findFragmentByTag("scan"))
    }

    @Test
    fun scanDialogRefreshKeepsScanningAndScansAgainAfterBluetoothWasOff() {
        val home = home().get()
        home.findViewById<View>(R.id.scan_device).performClick()
        settle(300)
        val layout = (home.supportFragmentManager.findFragmentByTag("scan") as DialogFragment).requireView()
            .findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly acts as a swipe-to-refresh would.
        val refresh = layout.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        val bt = BluetoothAdapter.getDefaultAdapter()
        refresh.onRefresh()
        assertTrue(bt.isDiscovering)
        shadowOf(bt).setEnabled(false)
        bt.cancelDiscovery() // as switching Bluetooth off does
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)) // the scan's own end
        shadowOf(bt).setEnabled(true)
        // With Bluetooth on again, refreshing starts a new discovery even though the last one
        // ended while it was off, and once that scan has run out the refresh spinner stops.
        refresh.onRefresh()
        assertTrue(bt.isDiscovering)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun renameOnTheDetailsScreenIsSavedInTheDeviceMapAndShownAtHome() {
        h.pair(h.earbud(a, "PaMu Quiet Mini"))
        h.remember(BluetoothBean(a, "PaMu Quiet Mini", "PaMu Quiet Mini", 1, false))
        val c = home()
        row(c.get(), 0).performClick()
        val open = h.next()!!
        assertEquals(DeviceDetailsActivity::class.java.name, open.component!!.className)
        // The details activity is built from the intent the home started, so it gets the same
        // bean.
        val details = Robolectric.buildActivity(DeviceDetailsActivity::class.java, open).setup().get()
        settle(500)
        details.findViewById<View>(R.id.iv_change_name).performClick()
        val popup = shadowOf(h.app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.et_device_name).setText("Office buds")
        // Confirming the popup writes the new name into the saved device map at once.
        popup.findViewById<View>(R.id.sureBtn).performClick()
        assertEquals("Office buds", getDeviceMap(h.app)!![a]!!.equipmentName)
        // Pausing and resuming the home makes it reload its rows, which now show the new name.
        c.pause().resume()
        settle(200)
        assertEquals("Office buds", text(row(c.get(), 0), R.id.name))
    }
}
