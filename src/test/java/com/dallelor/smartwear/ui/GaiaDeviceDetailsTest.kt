/*
 * Robolectric test of DeviceDetailsActivity for a T11 plus earbud. pickEarbud stores the device
 * and binds the link service, and EarbudShadow provides the fake earbud. After loading, the
 * EquipmentsFragment must show battery, ANC and mode state, and the activity must hold the API
 * version with no progress dialog left. The test then drives the ANC and mode buttons and checks
 * the values they write. It also renames the device through a popup and disconnects, which
 * finishes the screen.
 */
package com.dallelor.smartwear.ui

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.getDeviceMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class GaiaDeviceDetailsTest {
    @Test
    fun t11pScreenLoadsTheEarbudStateAndSetsAnc() {
        // The backend url is placed in the smartwear.backend property before the screen is built.
        val server = startBackend()
        val bean = pickEarbud("T11 plus")
        // With ancMode 0xFF and loop 1 set before opening, the screen is expected to show ANC off
        // and mode B.
        earbud(bean).apply { loop = 1; ancMode = 0xFF }
        val activity = Robolectric.buildActivity(DeviceDetailsActivity::class.java,
            android.content.Intent().putExtra("bean", bean)).setup().get()
        // Three seconds covers the screen's reads from the earbud and the backend before any view
        // is checked.
        settle(3000)
        // first throws if no EquipmentsFragment is attached, so a missing fragment fails the test
        // here.
        val root = activity.supportFragmentManager.fragments.first { it is com.dallelor.smartwear.ui.fragment.EquipmentsFragment }.requireView()
        assertEquals("80%", root.findViewById<TextView>(R.id.tv_left_value).text.toString())
        assertEquals("70%", root.findViewById<TextView>(R.id.tv_right_value).text.toString())
        assertTrue(root.findViewById<RadioButton>(R.id.btn_anc_off).isChecked)
        assertTrue(root.findViewById<RadioButton>(R.id.rb_mode_B).isChecked)
        assertEquals("0.9.0", activity.APIVersion)
        // A progress dialog fragment still added here would mean the load never finished.
        assertTrue(activity.supportFragmentManager.fragments.none { it is com.dallelor.smartwear.view.ProgressDialogFragment && it.isAdded })
        root.findViewById<RadioButton>(R.id.btn_anc_bridge).performClick()
        root.findViewById<RadioButton>(R.id.rb_mode_A).performClick()
        settle(500)
        // Bridge writes ancMode 0x01, and mode A writes loop 0.
        assertEquals(0x01, earbud(bean).ancMode)
        assertEquals(0, earbud(bean).loop)
        root.findViewById<RadioButton>(R.id.btn_anc_open).performClick()
        settle(500)
        // Open writes ancMode 0x00.
        assertEquals(0x00, earbud(bean).ancMode)
        root.findViewById<View>(R.id.iv_change_name).performClick()
        val app = RuntimeEnvironment.getApplication()
        // Both rename and disconnect show a popup window, so each one is reached as the
        // application's latest popup.
        shadowOf(app).latestPopupWindow.contentView.apply {
            findViewById<EditText>(R.id.et_device_name).setText("My buds")
            findViewById<View>(R.id.sureBtn).performClick()
        }
        // The new name is kept in the stored device map under the earbud's address.
        assertEquals("My buds", getDeviceMap(app)!![bean.address]!!.equipmentName)
        root.findViewById<View>(R.id.iv_disconnect).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.sureBtn).performClick()
        assertTrue(activity.isFinishing)
        server.stop()
    }
}
