/*
 * Checks that the settings hub shows each bud's battery and the firmware version, that its second
 * list row opens the ANC loop screen, and that the disconnect button drops the link.
 */
package com.dallelor.smartwear.ui

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class BlueSettingActivityTest {
    @Test
    fun hubShowsBatteryAndVersionOpensAncLoopAndDisconnects() {
        val server = startBackend()
        val bean = pickEarbud("PaMu Quiet")
        val hub = open(BlueSettingActivity::class.java, bean)
        // The left and right bars show the values 80 and 70, which the earbud setup gives the
        // buds.
        assertEquals(80, hub.findViewById<ProgressBar>(R.id.left_progressbar).progress)
        assertEquals(70, hub.findViewById<ProgressBar>(R.id.right_progressbar).progress)
        assertEquals("0.9.0", hub.APIVersion)
        val list = hub.findViewById<ListView>(R.id.listview)
        // Position 1 in the list is the row that leads to ANCModeSwitchActivity.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // Reading nextStartedActivity removes that intent from the queue.
        assertEquals(ANCModeSwitchActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
        hub.findViewById<View>(R.id.break_conn).performClick()
        settle(300)
        // After the disconnect, the service's connection state is 0.
        assertEquals(0, hub.mService.connectionState)
        server.stop()
    }
}
