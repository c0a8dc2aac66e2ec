/*
 * Drives two firmware update screens against a local backend and checks the earbud's version
 * afterwards. The update screen installs the backend's default T10 image, 1.0.0. The test screen
 * lists every T10 file the backend holds and installs the one tapped, fetched from the host named
 * in the smartwear.downloads system property. Both tests poll a shared finish check on the latest
 * dialog.
 */
package com.dallelor.smartwear.ui

import android.content.Intent
import android.widget.Button
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class UpgradeSoftwareUpdateTest {
    /**
     * The safe calls make this false rather than throwing while no dialog, or no message view,
     * exists yet, so it can be polled by settleUntil.
     */
    private fun finished(screen: android.app.Activity) = screen.getString(R.string.updateFinish) ==
        ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun t10UpdatesToTheBackendFirmware() {
        val server = startBackend()
        val bean = pickEarbud("PaMu Quiet")
        val screen = openUpdate(bean, UpgradeSoftwareActivity::class.java)
        screen.findViewById<Button>(R.id.upgradeBtn).performClick()
        confirmDialog()
        settleUntil(30000) { finished(screen) }
        assertEquals("1.0.0", earbud(bean).version)
        assertTrue(finished(screen))
        server.stop()
    }

    /** The test-firmware screen (nothing starts it) lists the backend's T10 files and downloads from the host in smartwear.downloads. */
    @Test
    fun testScreenUpdatesToAListedFirmware() {
        val server = startBackend()
        // This adds a second T10 file next to the backend's own 1.0.0, so the list below has two
        // entries.
        server.putFirmware("T10", "1.0.1", "T10_1.0.1.bin", backend.BackendServer.defaultImage("T10", "1.0.1"))
        // The property is set before the screen is built so the screen sees it. trimEnd('/')
        // leaves the value with no trailing slash.
        System.setProperty("smartwear.downloads", server.url().trimEnd('/'))
        try {
            val bean = pickEarbud("PaMu Quiet")
            // The screen is started with "Version" 0.9.0, which is older than both listed files.
            val screen = Robolectric.buildActivity(UpgradeSoftwareActivityTest::class.java,
                Intent().putExtra("Version", "0.9.0")).setup().get()
            settle(2000)
            screen.findViewById<Button>(R.id.upgradeBtn).performClick()
            val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
            assertEquals(listOf("T10_1.0.0.bin", "T10_1.0.1.bin"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
            // Position 1 is T10_1.0.1.bin in the list asserted above, which is why the earbud is
            // expected to end at 1.0.1.
            list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
            settleUntil(30000) { finished(screen) }
            assertEquals("1.0.1", earbud(bean).version)
        } finally {
            // Clearing the property in finally keeps it from leaking into later tests, even when
            // an assertion above fails.
            System.clearProperty("smartwear.downloads")
            server.stop()
        }
    }
}
