/*
 * Confirming the factory reset on the restore screen must bring the earbud's key table and loop
 * value back to their defaults. The test first gives both non-default values. It then confirms
 * through the dialog and reads them back from the same earbud state that the EarbudShadow config
 * serves.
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
class RestoreFactorySettingsActivityTest {
    @Test
    fun confirmedResetRestoresTheEarbudDefaults() {
        val bean = pickEarbud("PaMu Quiet")
        // Non-default values first, so the assertions can only pass if the reset actually writes
        // both fields.
        earbud(bean).apply { keys = byteArrayOf(1, 2, 3, 4); loop = 1 }
        val screen = open(RestoreFactorySettingsActivity::class.java, bean)
        // The reset button only opens a confirmation dialog; nothing is sent until its positive
        // button is clicked.
        screen.findViewById<View>(R.id.reset_btn).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the confirmation run before the state is read.
        settle(300)
        assertArrayEquals(byteArrayOf(0x12, 0x21, 0x93.toByte(), 0xA0.toByte()), earbud(bean).keys)
        assertEquals(0, earbud(bean).loop)
    }
}
