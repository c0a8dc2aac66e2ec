package com.dallelor.smartwear.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import backend.BackendServer
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.saveDeviceMap
import com.dallelor.smartwear.utils.setDevType
import earbuds.Earbuds
import earbuds.GaiaEarbud
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The earbud as the picker leaves it: its name on the Bluetooth device, address/transport/type stored. */
fun pickEarbud(name: String, address: String = "00:11:22:33:44:55"): BluetoothBean {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    Earbuds.reset()
    BatteryUtil.resetBatteryValue() // a fresh process: no battery shown yet
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name)
    app.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE).edit()
        .putInt("Transport type", 1).putString("Device Bluetooth address", address).commit()
    runBlocking { setDevType(app, name) }
    // Robolectric hands bound screens the binder set here: the app's own link service
    val service = Robolectric.buildService(GaiaLinkService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GaiaLinkService::class.java), service.onBind(null))
    return BluetoothBean(address, name, name, 1, true).also { saveDeviceMap(app, mapOf(address to it)) }
}

fun earbud(bean: BluetoothBean) = Earbuds.of(bean.address, checkDevType(bean.name)) as GaiaEarbud

fun startBackend(): BackendServer = BackendServer.start(0).also { System.setProperty("smartwear.backend", it.url()) }


/** Starts a screen of the device picked last and lets it talk to the earbud. */
fun <T : Activity> open(cls: Class<T>, bean: BluetoothBean, ms: Long = 1500): T =
    Robolectric.buildActivity(cls, Intent().putExtra("bean", bean)).setup().get().also { settle(ms) }

/** Presses the positive button of the dialog shown last. */
fun confirmDialog() {
    val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
    (d as? androidx.appcompat.app.AlertDialog)?.getButton(-1)?.performClick() ?: (d as android.app.AlertDialog).getButton(-1).performClick()
}

/** The update screen as the device screen opens it (its version and the backend's version bean). */
fun <T : Activity> openUpdate(bean: BluetoothBean, cls: Class<T>): T {
    val details = open(DeviceDetailsActivity::class.java, bean, 3000)
    details.findViewById<android.view.View>(com.dallelor.smartwear.R.id.layout_firmware_update).performClick()
    val next = shadowOf(details).nextStartedActivity
    org.junit.Assert.assertEquals(cls.name, next.component!!.className)
    return Robolectric.buildActivity(cls, next).setup().get()
}

/** Lets time pass until done() or ms have passed (an update takes seconds, a reboot included). */
fun settleUntil(ms: Long, done: () -> Boolean) {
    var t = 0L
    while (t < ms && !done()) { settle(200); t += 200 }
    settle(500)
}
