/*
 * Checks that the ANC setting screen writes the four gain values and the chosen mode to the
 * earbud, and that it shows the versions read back for both sides.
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
class ANCSettingActivityTest {
    @Test
    fun gainsModeAndVersionsReachTheEarbud() {
        val bean = pickEarbud("PaMu Quiet")
        val screen = open(ANCSettingActivity::class.java, bean)
        // 200 is above the range of a signed byte, so the check expects the raw byte 200.toByte()
        // and not a clipped value.
        listOf(R.id.left_a_edit to "1", R.id.left_b_edit to "2", R.id.right_a_edit to "3", R.id.right_b_edit to "200")
            .forEach { (id, v) -> screen.findViewById<EditText>(id).setText(v) }
        // Only this tap sends the gain values; typing in the fields alone does not.
        screen.findViewById<View>(R.id.completed).performClick()
        // Spinner position 2 is expected to become ANC mode 0x01.
        screen.findViewById<Spinner>(R.id.spinner).setSelection(2)
        settle(300)
        assertArrayEquals(byteArrayOf(1, 2, 3, 200.toByte()), earbud(bean).gains)
        assertEquals(0x01, earbud(bean).ancMode)
        screen.findViewById<View>(R.id.get_fv).performClick()
        settle(300)
        // The text shows the same four-part version for the left and right sides, in the screen's
        // own format.
        assertEquals("左: 0.9.0.0 右：0.9.0.0", screen.findViewById<TextView>(R.id.fv_txt).text.toString())
    }
}
