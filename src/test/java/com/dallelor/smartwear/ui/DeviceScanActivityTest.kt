/*
 * Tests adding earbuds. The paired-device picker in DeviceScanActivity stores, binds and opens the
 * chosen earbud, and the discovery picker in DeviceScanActivity2 lists earbuds as they are found
 * and opens the connect screen. The file also checks that SlideshowRepository reports an error
 * when the server can't be reached, that the discovery picker rescans on refresh even after
 * Bluetooth was off, and that a denied permission is asked for only once. The Home harness gives
 * the fake backend, the paired devices, the next started intent and the stored preferences.
 */
package com.dallelor.smartwear.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dallelor.smartwear.Home
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.viewmodel.SlideshowRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScanActivityTest {
    private val h = Home()
    private val a = "00:1A:7D:DA:71:01"

    @After
    fun stop() = h.server.stop()

    /**
     * Choosing the first row must come before tapping connect, which acts on the chosen row.
     */
    private fun pick(screen: android.app.Activity) {
        screen.findViewById<RecyclerView>(R.id.rv_devices_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        screen.findViewById<View>(R.id.connect_btn).performClick()
    }

    @Test
    fun addingAPairedEarbudStoresItBindsItAndOpensItsScreen() {
        h.pair(h.earbud(a, "PaMu Quiet Mini", connected = true), h.earbud("00:1A:7D:DA:71:09", "Car kit"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.add_device).performClick()
        // The scan screen is built from the intent that the home's add button started.
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java, h.next()).setup().get()
        settle(300)
        assertEquals(1, scan.findViewById<RecyclerView>(R.id.rv_devices_list).adapter!!.itemCount)
        pick(scan)
        assertEquals(2, runBlocking { getDevType(h.app).first() }) // stored before the next screen reads it
        // The longer settle lets the binding and the stored data finish before the details screen
        // opens.
        settle(1500)
        val open = h.next()!!
        assertEquals(DeviceDetailsActivity::class.java.name, open.component!!.className)
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0) // its result reaches the home
        assertEquals(a, (open.getSerializableExtra("bean") as BluetoothBean).address)
        // The address and transport type are kept in preferences next to the device map entry.
        assertEquals(a, h.prefs.getString("Device Bluetooth address", ""))
        assertEquals(1, h.prefs.getInt("Transport type", -1))
        assertEquals("PaMu Quiet Mini", getDeviceMap(h.app)!![a]!!.name)
        // The backend's bound list for the user must contain the address.
        assertTrue(h.bound().contains(a))
    }

    @Test
    fun bindAndUnbindThatCannotReachTheServerReportAnError() {
        // The server is stopped first, so both the bind and the unbind fail to reach it.
        h.server.stop()
        val repository = SlideshowRepository(h.app)
        runBlocking { repository.addDevice(h.uid, "PaMu Quiet Mini", a) }
        settle(100)
        assertNotNull(repository.errorLiveData.value)
        // The error is cleared between the two calls, so the second check only passes if the
        // unbind sets a new error.
        repository.errorLiveData.value = null
        runBlocking { repository.unbindDevices(h.uid, a) }
        settle(100)
        assertNotNull(repository.errorLiveData.value)
    }

    @Test
    fun discoveryPickerListsFoundEarbudsAndOpensTheConnectScreen() {
        val scan = Robolectric.buildActivity(DeviceScanActivity2::class.java).setup().get()
        settle(300)
        // Opening the picker starts discovery without a refresh.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        // A found-device broadcast with the earbud is how an entry reaches the list.
        scan.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, h.earbud(a, "PaMu Quiet")))
        settle(300)
        pick(scan)
        val open = h.next()!!
        assertEquals(DeviceConnectActivity::class.java.name, open.component!!.className)
        assertEquals(a, (open.getSerializableExtra("bean") as BluetoothBean).address)
        assertEquals(1, runBlocking { getDevType(h.app).first() })
        assertEquals(a, h.prefs.getString("Device Bluetooth address", ""))
        assertEquals("PaMu Quiet", getDeviceMap(h.app)!![a]!!.name)
    }

    @Test
    fun discoveryPickerRescansOnRefreshWhileScanningAndAfterBluetoothWasOff() {
        val scan = Robolectric.buildActivity(DeviceScanActivity2::class.java).setup().get()
        val bt = BluetoothAdapter.getDefaultAdapter()
        val layout = scan.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // The refresh listener is private to SwipeRefreshLayout. It is read by reflection so that
        // onRefresh can be called as a swipe would call it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener
        settle(300)
        // A refresh during a running scan must leave discovery running.
        refresh.onRefresh()
        assertTrue(bt.isDiscovering)
        shadowOf(bt).setEnabled(false)
        bt.cancelDiscovery() // as switching Bluetooth off does
        // The finished broadcast tells the picker that the scan ended while Bluetooth was off.
        scan.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); settle(100)
        shadowOf(bt).setEnabled(true)
        // After Bluetooth is back on, a refresh must start discovery again.
        refresh.onRefresh()
        assertTrue(bt.isDiscovering)
    }

    @Test
    fun aDeniedPermissionIsAskedForOnceAndNotOnEachResume() {
        shadowOf(h.app).denyPermissions(Manifest.permission.CAMERA)
        val c = Robolectric.buildActivity(DeviceScanActivity::class.java).setup()
        // Opening the screen with the camera permission denied leads to a request that includes
        // it.
        val asked = shadowOf(c.get()).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        c.pause().resume() // as the permission dialog does
        // The same request object shows that resuming asked for nothing new.
        assertSame(asked, shadowOf(c.get()).lastRequestedPermission)
    }
}
