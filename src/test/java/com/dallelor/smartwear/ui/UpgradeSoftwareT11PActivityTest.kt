/*
 * Checks that the T11 plus update screen brings the earbud's firmware up to the backend's version
 * 1.0.0. The test starts the backend, picks the earbud and opens the screen for it. It taps
 * upgrade, confirms, and waits for the version to change. It then checks how many data requests
 * were made and that the finish message appeared.
 */
package com.dallelor.smartwear.ui

import android.widget.Button
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class UpgradeSoftwareT11PActivityTest {
    @Test
    fun t11pUpdatesToTheBackendFirmware() {
        val server = startBackend()
        val bean = pickEarbud("T11 plus")
        val screen = openUpdate(bean, UpgradeSoftwareT11PActivity::class.java)
        screen.findViewById<Button>(R.id.upgradeBtn).performClick()
        confirmDialog()
        // The wait is limited to 30000; the assertion below repeats the condition so that a
        // timeout fails showing the version actually reached.
        settleUntil(30000) { earbud(bean).version == "1.0.0" }
        assertEquals("1.0.0", earbud(bean).version)
        // The check is a lower bound, not an exact count, so requests that are repeated or split
        // differently still pass.
        assertTrue(earbud(bean).dataRequests >= 5) // 4 KB asked for in 1000-byte parts
        // The finish text is read from the latest dialog's message view, android.R.id.message.
        assertEquals(screen.getString(R.string.updateFinish), ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        server.stop()
    }
}
