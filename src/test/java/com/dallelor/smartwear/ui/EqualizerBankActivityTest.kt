/*
 * Robolectric test of EqualizerBankActivity for a faked Gaia earbud. The screen opens with the
 * earbud on preset 3 and must show the presets switch on and the button for preset 3 selected.
 * Preset buttons and the bass switch write to the earbud. Preset 1 is an exception: it opens
 * EqualizerCustomActivity, and the preset is set there once that screen has loaded.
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
class EqualizerBankActivityTest {
    @Test
    fun bankShowsTheEarbudPresetAndSetsPresetsAndControls() {
        val bean = pickEarbud("PaMu Quiet")
        earbud(bean).preset = 3
        val screen = open(EqualizerBankActivity::class.java, bean)
        assertTrue(screen.findViewById<Switch>(R.id.sw_presets).isChecked)
        assertTrue(screen.findViewById<View>(R.id.bt_preset_3).isSelected)
        screen.findViewById<View>(R.id.bt_preset_5).performClick()
        // Setting isChecked directly fires the switch's change listener, just as a tap would, and
        // the result is expected in controls[2].
        screen.findViewById<Switch>(R.id.sw_bass).isChecked = true
        settle(300)
        // Both changes are read only after the shared 300 ms wait, so they must both have reached
        // the earbud by then.
        assertEquals(5, earbud(bean).preset)
        assertTrue(earbud(bean).controls[2])
        // Preset 1 is not written from this screen; the tap only starts the custom screen.
        screen.findViewById<View>(R.id.bt_preset_1).performClick()
        assertEquals(EqualizerCustomActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Opening the custom screen and letting it settle is what finally sets preset 1.
        assertEquals(1, open(EqualizerCustomActivity::class.java, bean).let { settle(300); earbud(bean).preset })
    }
}
