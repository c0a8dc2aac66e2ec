/*
 * Tests the T10M firmware update against a local BackendServer started on a free port before each
 * test and stopped after it. The main path opens the device screen, follows its firmware row to
 * T10MUpdateActivity, confirms and waits for the screen to finish, then hands the result back to
 * the device screen. Other tests load deliberately bad or very large images to check the
 * refused-image, retry and cancel paths. They also call DownloadTask directly for zip layout and
 * empty responses, and drive the separate T10MUpdateActivityTest screen through its own service
 * link.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.lorvevel.Info.BluetoothServiceNew
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.settleUntil
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.sun.net.httpserver.HttpServer
import com.dallelor.smartwear.utils.setDevType
import java.io.File
import java.net.InetSocketAddress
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class T10MUpdateTest {
    /**
     * Replaced for each test by start; every firmware put on it lives only for that test.
     */
    private lateinit var server: BackendServer

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, so tests never collide on one.
        server = BackendServer.start(0)
        // The backend address is handed to the app through the smartwear.backend system property.
        System.setProperty("smartwear.backend", server.url())
    }

    @After
    fun stop() = server.stop()

    /** Opens the update screen from the device screen's firmware row and confirms the update. */
    private fun startUpdate(): Pair<DeviceDetailsActivity, T10MUpdateActivity> {
        val bean = pairLorvevel("PaMu Quiet Mini")
        val details = Robolectric.buildActivity(DeviceDetailsActivity::class.java, Intent().putExtra("bean", bean)).setup()
        // Gives the device screen time to load before its firmware row is used.
        settle(3000)
        details.get().findViewById<android.view.View>(R.id.layout_firmware_update).performClick()
        // The update screen is started for a result; request code 153 is what the device screen
        // uses and what the result test later relies on.
        val started = shadowOf(details.get()).nextStartedActivityForResult
        assertEquals(153, started.requestCode)
        // The device screen is paused and stopped as it would be behind the update screen.
        details.pause().stop()
        // Built from the intent the device screen started, so the update screen gets exactly its
        // extras.
        val update = Robolectric.buildActivity(T10MUpdateActivity::class.java, started.intent).setup().get()
        settle(500)
        // The upgrade button only asks for confirmation; the positive button starts the download
        // and transfer.
        update.findViewById<Button>(R.id.upgradeBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return details.get() to update
    }

    @Test
    fun updatesBothBudsFromTheDeviceScreen() {
        val (details, update) = startUpdate()
        // The update screen finishes itself when both buds are done; up to 120 s of clock is
        // allowed.
        settleUntil(120000) { update.isFinishing }
        val buds = buds()
        assertEquals(listOf("1.0.0", "1.0.0"), buds.version.toList())
        // Result code 1 is the one fed back to the device screen below.
        assertEquals(1, shadowOf(update).resultCode)
        // the device screen takes the result: it links again and closes
        shadowOf(details).receiveResult(Intent(details, T10MUpdateActivity::class.java), 1, null)
        // Receiving that result makes the device screen relink and close, so it is finishing.
        assertTrue(details.isFinishing)
    }

    /** T10M firmware whose three images start with these first lines, each of this size. */
    private fun firmware(size: Int, head: (String) -> String) = server.putFirmware("T10M", "1.0.0", "T10M-1.0.0.zip",
        BackendServer.zip(listOf("T10M_L", "T10M_R", "T10M_FS").associateWith { head(it).toByteArray().copyOf(size) }))

    @Test
    fun refusedImageIsReported() {
        // Each of the three images is this line padded with zero bytes to 4096, so none starts
        // like firmware.
        firmware(4096) { "NOT A FIRMWARE IMAGE\n" }
        val (_, update) = startUpdate()
        // The refusal shows up as a toast; the wait ends as soon as any toast appears.
        settleUntil(20000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(update.getString(R.string.dialog_upgrade_error_exception), ShadowToast.getTextOfLatestToast())
        // After the refusal the button reads "upgrade" again, so the user can start over.
        assertEquals(update.getString(R.string.upgrade), update.findViewById<Button>(R.id.upgradeBtn).text)
        assertEquals(listOf("0.9.0", "0.9.0"), buds().version.toList())
    }

    /** The file-system image is refused after the firmware went in: a retry sends it again and is refused again. */
    @Test
    fun retryAfterARefusedFileSystemImageSendsItAgain() {
        // The two bud images are valid and only the file-system image is bad, so the refusal comes
        // after the firmware went in.
        firmware(4096) { if (it == "T10M_FS") "NOT A FIRMWARE IMAGE\n" else "FWSTUB $it 1.0.0\n" }
        val (_, update) = startUpdate()
        val error = update.getString(R.string.dialog_upgrade_error_exception)
        settleUntil(120000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        // Reset so the next wait ends on a new toast rather than on the first one.
        ShadowToast.reset()
        update.findViewById<Button>(R.id.upgradeBtn).performClick()
        settleUntil(120000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        // A second refusal still leaves the screen open rather than finishing it.
        assertFalse(update.isFinishing)
    }

    @Test
    fun cancelStopsTheUpdate() {
        // One-megabyte images make the transfer last long enough to cancel it midway.
        firmware(1000000) { "FWSTUB $it 1.0.0\n" }
        val (_, update) = startUpdate()
        val (hint, button) = update.findViewById<TextView>(R.id.versionHint) to update.findViewById<Button>(R.id.upgradeBtn)
        // Waits until the transfer is under way (hint starting with "AGENT FOTA") and the button
        // is enabled again; from then on the same button cancels.
        settleUntil(20000) { hint.text.startsWith("AGENT FOTA") && button.isEnabled }
        button.performClick()
        settleUntil(10000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(update.getString(R.string.upgrade_abort), ShadowToast.getTextOfLatestToast())
        assertEquals(update.getString(R.string.upgrade), update.findViewById<Button>(R.id.upgradeBtn).text)
        // A cancelled update leaves both buds on their old version.
        assertEquals(listOf("0.9.0", "0.9.0"), buds().version.toList())
    }

    /** Downloads [url] with the update screens' DownloadTask: the folder it completed with, or "error ..." */
    private fun download(url: String): String? {
        // Stays null until a callback fires; errors are prefixed with "error " so they can't be
        // mistaken for a folder path.
        var result: String? = null
        DownloadTask(RuntimeEnvironment.getApplication(), object : DownloadCallback {
            override fun downloadError(err: String) { result = "error $err" }
            override fun downloadStart() {}
            override fun downloadProgress(progress: Float) {}
            override fun downloadCompleted(filePath: String) { result = filePath }
        }).downFile(url)
        // At most 5 s; if neither callback fires, null is returned and the caller's assertion
        // fails.
        settleUntil(5000) { result != null }
        return result
    }

    /** Zip tools list a folder as an entry of its own, before the files in it. */
    @Test
    fun archiveWithAFolderEntryUnpacks() {
        // A zero-length "T10M/" entry comes before the three images stored under it.
        server.putFirmware("T10M", "1.0.0", "T10M-1.0.0.zip", BackendServer.zip(mapOf("T10M/" to ByteArray(0)) +
            listOf("T10M_L", "T10M_R", "T10M_FS").associate { "T10M/$it" to BackendServer.defaultImage(it, "1.0.0") }))
        // setDevType is a suspend function, so it runs in runBlocking; the device type is set
        // before the download.
        runBlocking { setDevType(RuntimeEnvironment.getApplication(), "PaMu Quiet Mini") }
        val folder = download(server.url() + "/myfiles/T10M_Firmware/T10M-1.0.0.zip")!!
        // Only the three images end up in the folder; the listing is sorted because File.list
        // gives no fixed order.
        assertEquals(listOf("T10M_FS", "T10M_L", "T10M_R"), File(folder).list()!!.sorted())
    }

    @Test
    fun downloadWithoutABodyIsAnError() {
        // A bare HttpServer on loopback that answers every path with 204 and a length of -1, which
        // means no body at all.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }; start() }
        // The error carries the status code: "error 204".
        assertEquals("error 204", download("http://127.0.0.1:${empty.address.port}/T10M-1.0.0.zip"))
        empty.stop(0)
    }

    /** The test-firmware screen (nothing starts it): its own link shows the version, the picked zip from the backend goes to the picked buds. */
    private fun testScreenUpdates(radio: Int): ActivityController<T10MUpdateActivityTest> {
        pairLorvevel("PaMu Quiet Mini")
        val app = RuntimeEnvironment.getApplication()
        // The adapter is enabled, so the screen's Bluetooth checks pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The app's bindService for BluetoothServiceNew is routed to this real service's binder;
        // without it Robolectric would never connect the screen.
        val service = Robolectric.setupService(BluetoothServiceNew::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, BluetoothServiceNew::class.java),
            ComponentName(app, BluetoothServiceNew::class.java), service.onBind(null))
        // The download list is read from this server; trimEnd drops the trailing slash so paths
        // join with a single one.
        System.setProperty("smartwear.downloads", server.url().trimEnd('/'))
        try {
            val c = Robolectric.buildActivity(T10MUpdateActivityTest::class.java, Intent().putExtra("Version", "0.9.0")).setup()
            val screen = c.get()
            // Waits until the screen's own link has filled in the current version.
            settleUntil(5000) { screen.findViewById<TextView>(R.id.current_version).text.isNotEmpty() }
            assertEquals(screen.getString(R.string.current_ver, "0.9.0"), screen.findViewById<TextView>(R.id.current_version).text)
            // The radio button picks which buds get the image: both, or the right one alone.
            screen.findViewById<RadioButton>(radio).isChecked = true
            screen.findViewById<Button>(R.id.upgradeBtn).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // After confirming, a list dialog of the zips on the backend appears once they are
            // fetched.
            settleUntil(5000) { (ShadowDialog.getLatestDialog() as AlertDialog).listView != null }
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals("T10M-1.0.0.zip", list.adapter.getItem(0))
            // Clicking the first row picks that zip and starts the update.
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            settleUntil(120000) { screen.isFinishing }
            return c
        } finally {
            // Cleared in finally so the property can't leak into later tests when an assertion
            // fails.
            System.clearProperty("smartwear.downloads")
        }
    }

    @Test
    fun testScreenUpdatesBothBudsThroughItsOwnLink() {
        assertTrue(testScreenUpdates(R.id.radioDouble).get().isFinishing)
        assertEquals(listOf("1.0.0", "1.0.0"), buds().version.toList())
    }

    /** The right bud alone: it takes the new version over both links and the screen finishes without an error; closed, it lets go of the link service. */
    @Test
    fun testScreenUpdatesTheRightBudAlone() {
        val c = testScreenUpdates(R.id.radioRight)
        val screen = c.get()
        assertTrue(screen.isFinishing)
        // Left stays on 0.9.0 and right moves to 1.0.0.
        assertEquals(listOf("0.9.0", "1.0.0"), buds().version.toList())
        assertEquals(screen.getString(R.string.updateFinish), ShadowToast.getTextOfLatestToast())
        // The connection is taken before destroy, so it can be looked up among the unbound ones
        // afterwards.
        val link = screen.mServiceConnection
        c.pause().stop().destroy()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.contains(link))
    }
}
