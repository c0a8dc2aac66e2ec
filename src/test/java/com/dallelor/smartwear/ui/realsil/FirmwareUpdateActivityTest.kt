/*
 * Tests the realsil firmware update screens against a local backend and simulated earbuds
 * addressed by MAC. The update screen is reached the way SettingActivity reaches it, by tapping
 * its firmware row, and is checked on its version text, install, progress and closing. The tests
 * also cover a test screen that installs a chosen file, an image that is refused, the case where
 * the earbuds are already current, and compareVersion. Each test uses a fresh server whose URL
 * goes into the smartwear.backend property. The Bluetooth adapter is switched on first.
 */
package com.dallelor.smartwear.ui.realsil

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.settleUntil
import com.dallelor.smartwear.ui.closeScreens
import com.dallelor.smartwear.ui.open
import com.dallelor.smartwear.ui.realsil
import com.dallelor.smartwear.utils.compareVersion
import com.dallelor.smartwear.utils.setDevType
import com.realsil.sdk.bbpro.internal.Earbud
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // Port 0 lets the operating system choose a free port, and the real URL is read back
        // through url().
        server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Screens are closed before the server stops.
        closeScreens()
        server.stop()
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The update screen as realsil SettingActivity's firmware row opens it. */
    private fun fromSettings(name: String, address: String): FirmwareUpdateActivity {
        runBlocking { setDevType(app, name) } // as the picker stores it
        val s = realsil(SettingActivity::class.java, name, address).setup().get()
        val list = s.findViewById<ListView>(R.id.listview)
        // Row 3 of the settings list is the firmware row, the fourth of the five rows whose
        // screens RealsilScreensTest checks.
        list.performItemClick(list.item(3), 3, 0)
        // The intent the settings screen started is taken from the shadow and used to build the
        // update screen.
        val a = open(FirmwareUpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settle(1000)
        return a
    }

    @Test
    fun settingsUpdateInstallsTheServersFirmware() {
        val bud = Earbud.of("00:11:22:33:66:01")
        val a = fromSettings("T11", bud.address)
        // The earbuds start at 0.9.0 and the server offers 1.0.0, so a newer version is shown.
        assertEquals(a.getString(R.string.current_ver, "0.9.0"), a.text(R.id.current_version))
        assertEquals(a.getString(R.string.haveNewVer), a.text(R.id.versionHint))
        assertEquals("1.0.0", a.text(R.id.versionTxt))
        a.findViewById<View>(R.id.upgradeBtn).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2000)
        assertEquals("1.0.0", bud.firmwareVersion)
        assertEquals(100, a.findViewById<ProgressBar>(R.id.progressbar).progress)
        // Advancing the main looper by 21 s lets the delayed finish toast appear and the screen
        // close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(a.getString(R.string.updateFinish), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun testScreenInstallsTheChosenTestFirmware() {
        val bud = Earbud.of("00:11:22:33:66:02")
        server.putFirmware("T11", "1.1.0", "T11_1.1.0.bin", BackendServer.defaultImage("T11", "1.1.0"))
        runBlocking { setDevType(app, "T11") }
        val a = realsil(FirmwareUpdateTestActivity::class.java, "T11", bud.address).setup().get()
        settle(1000)
        a.findViewById<View>(R.id.upgradeBtn).performClick()
        // Position 1 of the offered file list is expected to be the 1.1.0 image added above, as
        // the version assertion shows.
        dialog().listView.performItemClick(null, 1, 1)
        settle(2000)
        assertEquals("1.1.0", bud.firmwareVersion)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(a.isFinishing)
    }

    @Test
    fun anImageThatIsNoFirmwareIsRefusedAndTheScreenOffersTheUpdateAgain() {
        val bud = Earbud.of("00:11:22:33:66:03")
        // These bytes are not a firmware image, and this 2.0.0 file is what the screen offers.
        server.putFirmware("T11", "2.0.0", "T11_2.0.0.bin", "not a firmware image".toByteArray())
        val a = fromSettings("T11", bud.address)
        a.findViewById<View>(R.id.upgradeBtn).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2000)
        // The update button becomes enabled again after the refused install, and the earbuds keep
        // 0.9.0.
        settleUntil(10000) { a.findViewById<View>(R.id.upgradeBtn).isEnabled }
        assertEquals("0.9.0", bud.firmwareVersion)
        assertEquals(a.getString(R.string.haveNewVer), a.text(R.id.versionHint))
        assertTrue(a.findViewById<View>(R.id.upgradeBtn).isEnabled)
        assertFalse(a.isFinishing)
    }

    @Test
    fun onlyANewerServerVersionIsOffered() {
        val bud = Earbud.of("00:11:22:33:66:04")
        // Once the earbuds already run the server's 1.0.0, the hint is hidden and tapping upgrade
        // only shows the "is new" toast.
        bud.firmwareVersion = "1.0.0"
        val a = fromSettings("T11", bud.address)
        assertEquals(View.GONE, a.findViewById<View>(R.id.versionHint).visibility)
        a.findViewById<View>(R.id.upgradeBtn).performClick()
        assertEquals(a.getString(R.string.isNewVer), ShadowToast.getTextOfLatestToast())
        // compareVersion is true when the second version is newer. Parts are compared as numbers,
        // so 0.10.0 beats 0.9.0, and a missing part counts as lower, so 1.0.1 beats 1.0.
        assertTrue(compareVersion("0.9.0", "0.10.0"))
        assertTrue(compareVersion("1.0", "1.0.1"))
        assertFalse(compareVersion("1.0.10", "1.0.9"))
    }
}
