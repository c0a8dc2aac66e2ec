/*
 * Checks that the temperature screen shows the left and right earbud temperatures from the earbud
 * state served by the EarbudShadow config.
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
class TempActivityTest {
    @Test
    fun showsTheEarbudTemperatures() {
        val bean = pickEarbud("PaMu Quiet")
        // Opened with 2500 as the third argument of the shared open helper, before the values are
        // read.
        val screen = open(TempActivity::class.java, bean, 2500)
        // The values appear as whole numbers with no unit: "36" on the left and "37" on the right.
        assertEquals("36", screen.findViewById<TextView>(R.id.left_value).text.toString())
        assertEquals("37", screen.findViewById<TextView>(R.id.right_value).text.toString())
    }
}
