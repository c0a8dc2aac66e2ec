/*
 * Robolectric test of EQSettingActivity for a Gaia earbud faked through EarbudShadow. The test
 * sets the earbud's preset and opens the screen. It checks that the list marks that preset, that
 * tapping a row writes the row's preset back to the earbud, and that the last row starts
 * ANCSettingActivity instead of setting a preset.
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
class EQSettingActivityTest {
    @Test
    fun opensOnTheEarbudsPresetARowSetsThePresetAndTheLastOpensAncEngineering() {
        val bean = pickEarbud("PaMu Quiet")
        // The preset is set before the screen opens, so the list must show what it reads from the
        // earbud at start.
        earbud(bean).preset = 3
        val screen = open(EQSettingActivity::class.java, bean)
        val list = screen.findViewById<ListView>(R.id.eq_list_v)
        // Preset 3 is expected on row 3, so in this list a row's position is the preset number.
        assertEquals(View.VISIBLE, list.adapter.getView(3, null, list).findViewById<View>(R.id.eq_select).visibility)
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        // The write reaches the fake earbud only after the main looper runs, hence the wait before
        // reading preset.
        settle(300)
        assertEquals(2, earbud(bean).preset)
        // The last row is found from the adapter count, so the check holds however many presets
        // the list has.
        val last = list.adapter.count - 1
        list.performItemClick(list.adapter.getView(last, null, list), last, last.toLong())
        assertEquals(ANCSettingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
