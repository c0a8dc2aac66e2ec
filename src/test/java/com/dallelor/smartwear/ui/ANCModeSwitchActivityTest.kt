/*
 * Checks that the T11 plus ANC loop list shows the earbud's current loop and that a tap writes the
 * loop of the tapped row. Rows come from the list adapter, and the earbud model is read back
 * directly.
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
class ANCModeSwitchActivityTest {
    @Test
    fun t11pLoopFollowsTheEarbudAndATapSetsIt() {
        val bean = pickEarbud("T11 plus")
        // The loop is set before the screen opens, so the first check shows that the list reads it
        // when it starts.
        earbud(bean).loop = 1
        val screen = open(ANCModeSwitchActivity::class.java, bean)
        val list = screen.findViewById<ListView>(R.id.ancListView)
        // Each call builds a fresh view for the row, so the check reads the adapter's current
        // state rather than an old view.
        fun checked(i: Int) = list.adapter.getView(i, null, list).findViewById<CheckBox>(R.id.selected).isChecked
        assertTrue(checked(1))
        list.adapter.getView(0, null, list).performClick()
        settle(300)
        assertEquals(0, earbud(bean).loop)
        assertTrue(checked(0))
        // Only one row is checked at a time: the new loop is checked and the previous one is
        // cleared.
        assertFalse(checked(1))
    }

    /** The list hands a row's view to another row as it scrolls: a tap acts on the row shown. */
    @Test
    fun aTapOnARecycledRowSetsTheLoopItShows() {
        val bean = pickEarbud("T11 plus")
        earbud(bean).loop = 1
        val list = open(ANCModeSwitchActivity::class.java, bean).findViewById<ListView>(R.id.ancListView)
        // Row 1's view is passed back as the convertView for row 0. The tap must then write loop
        // 0, not the loop that view first showed.
        list.adapter.getView(0, list.adapter.getView(1, null, list), list).performClick()
        settle(300)
        assertEquals(0, earbud(bean).loop)
    }
}
