/*
 * Fixture for the home-screen tests: constructing Home starts the backend replacement, points the
 * app at it, signs a user in and saves that login, then turns Bluetooth on, binds the real GAIA
 * link service and grants permissions, all before any activity is built. Its helpers create and
 * pair shadow earbuds, save them in the device map, call the backend and read back the activities
 * the app started.
 */
package com.dallelor.smartwear

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import backend.BackendServer
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.setLastBtnId
import com.dallelor.smartwear.utils.saveDeviceMap
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * The backend replacement with one signed-in user (the saved login), the app's permissions granted, Bluetooth on and
 * the GAIA link service bound for real.
 */
class Home {
    val app = RuntimeEnvironment.getApplication()
    val server: BackendServer = BackendServer.start(0)
    val uid: String

    init {
        System.setProperty("smartwear.backend", server.url())
        // The sign-in goes through the backend's own API, and uid is read from data.uid of its
        // JSON reply; a reply without it throws here.
        uid = JsonParser.parseString(api("/watch/thirdPartLogin?loginType=facebook&token=t1")).asJsonObject["data"].asJsonObject["uid"].asString
        GlobalUtil.isExit = false
        setLastBtnId(-99)
        SPUtils.put(app, "initprivacy", "init")
        SPUtils.put(app, "uid", uid)
        SPUtils.put(app, "id", uid)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Binding to GaiaLinkService now returns the binder of a service Robolectric really
        // created, so the app talks to the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GaiaLinkService::class.java),
            Robolectric.setupService(GaiaLinkService::class.java).onBind(null))
        // Every permission the manifest requests is granted, so no permission prompt holds up the
        // app.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    val prefs get() = app.getSharedPreferences("GaiaControlPreferences", 0)

    fun api(path: String) = URL(server.url() + path).readText()

    /** Addresses of the user's devices bound on the server. */
    fun bound() = api("/watch/findUserAllDevice?uid=$uid")

    /** A paired earbud (Robolectric's shadow) named [name]. */
    fun earbud(address: String, name: String, connected: Boolean = false): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(it).setConnected(connected)
        }

    fun pair(vararg devices: BluetoothDevice) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())

    /**
     * Saved keyed by address; with two beans for one address, the later one wins.
     */
    fun remember(vararg beans: BluetoothBean) = saveDeviceMap(app, beans.associateBy { it.address })

    /** The next activity the app started (permission requests and other component-less intents skipped). */
    fun next(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component != null }
}
