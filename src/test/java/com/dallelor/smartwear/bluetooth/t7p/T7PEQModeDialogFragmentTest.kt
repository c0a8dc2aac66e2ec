/*
 * UI tests for the T7P EQ mode dialog on DeviceDetailsActivity, run with a shadowed earbud and a
 * running backend. The first test checks that the screen shows the earbud's starting EQ mode and
 * battery. Picking a dialog row writes the mode and relabels the button, and the game mode switch
 * writes the game flag. The second test checks that an open dialog is gone after the activity is
 * recreated.
 */
package com.dallelor.smartwear.bluetooth.t7p

import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.ui.*
import com.dallelor.smartwear.ui.fragment.EquipmentsFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class T7PEQModeDialogFragmentTest {
    @Test
    fun t7pScreenPicksAnEqModeAndSwitchesGameMode() {
        val server = startBackend()
        val bean = pickEarbud("PaMu Nano Pro")
        earbud(bean).eqMode = 1
        // The 3000 ms wait lets the screen finish its first reads from the earbud before the
        // labels are checked.
        val screen = open(DeviceDetailsActivity::class.java, bean, 3000)
        val root = screen.supportFragmentManager.fragments.first { it is EquipmentsFragment }.requireView()
        val names = screen.resources.getStringArray(R.array.t7p_eq_names)
        // The label is the names entry at the earbud's mode index, here entry 1 for eqMode 1.
        assertEquals(names[1], root.findViewById<TextView>(R.id.btn_eq_sound).text.toString())
        assertEquals("80%", root.findViewById<TextView>(R.id.tv_left_value).text.toString())
        assertEquals("0.9.0", screen.APIVersion)
        root.findViewById<TextView>(R.id.btn_eq_sound).performClick()
        settle(300)
        val dialog = screen.supportFragmentManager.findFragmentByTag("t7pEQModeDialog") as T7PEQModeDialogFragment
        val rv = dialog.dialog!!.findViewById<RecyclerView>(R.id.eq_list_view)
        // Without a measure and layout pass the list has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0); rv.layout(0, 0, 500, 1000)
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle(500)
        // The tapped row's position, 2, becomes the mode written to the earbud.
        assertEquals(2, earbud(bean).eqMode)
        assertEquals(names[2], root.findViewById<TextView>(R.id.btn_eq_sound).text.toString())
        // Setting isChecked in code fires the switch's change listener, just as a tap would.
        root.findViewById<Switch>(R.id.selected_game_mode).isChecked = true
        settle(300)
        assertTrue(earbud(bean).game)
        assertTrue(root.findViewById<Switch>(R.id.selected_game_mode).isChecked)
        server.stop()
    }

    @Test
    fun openEqModeDialogIsClosedWhenTheScreenIsRecreated() {
        val server = startBackend()
        val bean = pickEarbud("PaMu Nano Pro")
        // The activity is built through its controller, which this test needs in order to call
        // recreate.
        val c = org.robolectric.Robolectric.buildActivity(DeviceDetailsActivity::class.java, android.content.Intent().putExtra("bean", bean)).setup()
        settle(3000)
        c.get().findViewById<TextView>(R.id.btn_eq_sound).performClick()
        settle(300)
        assertNotNull(c.get().supportFragmentManager.findFragmentByTag("t7pEQModeDialog"))
        c.recreate()
        settle(300)
        // After recreation no fragment with the dialog's tag is left.
        assertNull(c.get().supportFragmentManager.findFragmentByTag("t7pEQModeDialog"))
        server.stop()
    }
}
