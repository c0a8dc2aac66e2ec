package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.setDevType
import com.dallelor.smartwear.view.ProgressDialogFragment
import earbuds.Earbuds
import earbuds.LorvevelEarbud
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val BUDS = "00:11:22:33:44:55"

/** Pairs Lorvevel earbuds of this name as the home screen stores a picked device; the link service binds for real. */
fun pairLorvevel(name: String): BluetoothBean {
    val app = RuntimeEnvironment.getApplication()
    Earbuds.reset()
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BUDS)).setName(name)
    val service = Robolectric.setupService(GaiaLinkService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GaiaLinkService::class.java), service.onBind(null))
    app.getSharedPreferences("GaiaControlPreferences", 0).edit().putInt("Transport type", 1).putString("Device Bluetooth address", BUDS).commit()
    runBlocking { setDevType(app, name) }
    return BluetoothBean(BUDS, name, name, 1, true)
}

fun buds() = Earbuds.of(BUDS, 2) as LorvevelEarbud

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class LorvevelEarbudsTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
    }

    @After
    fun stop() = server.stop()

    @Test
    fun deviceScreenReadsAndSetsTheEarbuds() {
        val bean = pairLorvevel("PaMu Quiet Mini")
        buds().apply { anc = 0x01; listening = 1; touchTone = 0; eq = 1; game = 0 }
        val screen = Robolectric.buildActivity(DeviceDetailsActivity::class.java,
            Intent().putExtra("bean", bean)).setup().get()
        settle(3000)
        assertTrue(screen.supportFragmentManager.fragments.none { it is ProgressDialogFragment })
        assertEquals("80%", screen.findViewById<TextView>(R.id.tv_left_value).text)
        assertEquals("70%", screen.findViewById<TextView>(R.id.tv_right_value).text)
        assertTrue(screen.findViewById<RadioButton>(R.id.btn_anc_bridge).isChecked)
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_mode_B).isChecked)
        assertFalse(screen.findViewById<Switch>(R.id.touchSelected).isChecked)
        val rows = screen.findViewById<android.widget.ListView>(R.id.lv_sound)
        fun row(i: Int) = rows.getChildAt(i).findViewById<Switch>(R.id.selected)
        assertTrue(row(0).isChecked)
        assertFalse(row(1).isChecked)
        assertEquals("0.9.0", screen.APIVersion)

        screen.findViewById<RadioButton>(R.id.rb_mode_A).performClick()
        screen.findViewById<RadioButton>(R.id.btn_anc_open).performClick()
        screen.findViewById<Switch>(R.id.touchSelected).performClick()
        row(0).performClick()
        settle(1000)
        row(1).performClick()
        settle(2500)
        buds().apply { assertEquals(listOf(0x00, 0, 1, 0, 1), listOf(anc, listening, touchTone, eq, game)) }
        // the screen shows what the earbuds answer (ANC is read again every 2 s)
        assertTrue(screen.findViewById<RadioButton>(R.id.btn_anc_open).isChecked)
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_mode_A).isChecked)
        assertTrue(screen.findViewById<Switch>(R.id.touchSelected).isChecked)
        assertFalse(row(0).isChecked)
        assertTrue(row(1).isChecked)
    }
}
