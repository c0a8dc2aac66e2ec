/*
 * Checks that when the backend refuses a device for the user's sales area, the details screen
 * shows a dialog, and accepting it ends the visit. The test runs once for each of two devices, so
 * both kinds of details screen are covered. The Home harness gives the fake backend, paired
 * devices and stored devices, and its server is stopped after each test.
 */
package com.dallelor.smartwear.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.Home
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.GlobalUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceDetailsActivityTest {
    private val h = Home()

    @After
    fun stop() = h.server.stop()

    @Test
    fun refusedSalesAreaShowsItsDialogAndEndsTheVisitOnEitherDetailsScreen() {
        // The backend refuses both listed model codes, so each device in the loop gets refused.
        h.server.blocked.addAll(listOf("T10M", "T11"))
        for ((address, name) in listOf("00:1A:7D:DA:71:01" to "PaMu Quiet Mini", "00:1A:7D:DA:71:02" to "PaMu Z1")) {
            GlobalUtil.isExit = false
            h.pair(h.earbud(address, name))
            h.remember(BluetoothBean(address, name, name, 1, false))
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(300)
            // Tapping the first stored device starts whichever details screen the app picks for
            // that device.
            home.findViewById<RecyclerView>(R.id.rv_devices).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val open = h.next()!!
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(open.component!!.className) as Class<android.app.Activity>, open).setup().get()
            shadowOf(screen).setIsTaskRoot(false) // it sits above the home
            // The long settle leaves time for the sales-area check to answer and the dialog to
            // appear.
            settle(2000)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("This device can't be used in your region", dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(100)
            assertTrue(GlobalUtil.isExit)
            // If this fails, the message names the screen that didn't finish.
            assertTrue(open.component!!.className, screen.isFinishing)
        }
    }
}
