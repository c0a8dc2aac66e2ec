/*
 * Checks the T7P key settings screen. A tap in the right-hand group writes one key byte without
 * turning game mode on, and the restore button writes back a set of defaults.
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
class BlueUiSettingActivityTest {
    /**
     * The layout pass creates the view holders. Without it, findViewHolderForAdapterPosition
     * returns null and the call with !! throws.
     */
    private fun RecyclerView.click(pos: Int) {
        measure(0, 0); layout(0, 0, 1000, 2000)
        findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    @Test
    fun t7pKeysLoadSaveAndRestoreWithoutTouchingGameMode() {
        val bean = pickEarbud("PaMu Nano Pro")
        // The eight key bytes are set before the screen opens, so the screen starts from them.
        earbud(bean).keys = byteArrayOf(1, 1, 0, 0, 1, 1, 0, 0)
        val screen = open(BlueUiSettingActivity::class.java, bean)
        screen.findViewById<RecyclerView>(R.id.right_group2).click(4)
        settle(300)
        // Position 4 changes only the byte at index 5, which goes from 1 to 5.
        assertArrayEquals(byteArrayOf(1, 1, 0, 0, 1, 5, 0, 0), earbud(bean).keys)
        assertFalse(earbud(bean).game)
        screen.findViewById<View>(R.id.restoreRight).performClick()
        settle(300)
        // Restoring changes the bytes at indexes 0, 1, 4 and 5. The other four stay 0.
        assertArrayEquals(byteArrayOf(3, 2, 0, 0, 4, 1, 0, 0), earbud(bean).keys)
    }
}
