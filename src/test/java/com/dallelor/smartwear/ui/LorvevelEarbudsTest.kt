/*
 * Robolectric tests of the device and settings screens for Lorvevel earbuds, with EarbudShadow
 * faking the earbuds and a real GaiaLinkService binder. pairLorvevel resets shared state and
 * stores a picked device. buds() returns the fake earbud whose fields the tests set before opening
 * a screen and read back after taps. Each test starts its own backend in start() and stops it in
 * stop(). The pattern is: preset the earbud fields, open a screen, settle, check the views, tap,
 * settle, then check the earbud fields and the views again.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.lorvevel.libfota.stage.FotaStage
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

/**
 * The single address used both by pairLorvevel to store the device and by buds() to find the fake
 * earbud.
 */
const val BUDS = "00:11:22:33:44:55"

/** Pairs Lorvevel earbuds of this name as the home screen stores a picked device; the link service binds for real. */
fun pairLorvevel(name: String): BluetoothBean {
    val app = RuntimeEnvironment.getApplication()
    // Clearing the fakes keeps one test from seeing earbud values set by another.
    Earbuds.reset()
    // what a new app process starts with
    BatteryUtil.resetBatteryValue()
    FotaStage.gIsDoingCommit = false
    // The name is set on the shadowed remote device, so the app finds it by this address.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BUDS)).setName(name)
    // A set-up service instance supplies the binder that every bind to GaiaLinkService receives.
    val service = Robolectric.setupService(GaiaLinkService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GaiaLinkService::class.java), service.onBind(null))
    app.getSharedPreferences("GaiaControlPreferences", 0).edit().putInt("Transport type", 1).putString("Device Bluetooth address", BUDS).commit()
    // setDevType is a suspend function, so it is run blocking to finish before any screen opens.
    runBlocking { setDevType(app, name) }
    return BluetoothBean(BUDS, name, name, 1, true)
}

/**
 * The cast fails if the earbud stored under BUDS is not a LorvevelEarbud.
 */
fun buds() = Earbuds.of(BUDS, 2) as LorvevelEarbud

@RunWith(RobolectricTestRunner::class)
// a tall screen: every row of the lists shows
@Config(shadows = [EarbudShadow::class], qualifiers = "w360dp-h1500dp")
class LorvevelEarbudsTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        // The url is put in the smartwear.backend property before any screen is built in the test.
        server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
    }

    @After
    fun stop() = server.stop()

    @Test
    fun deviceScreenReadsAndSetsTheEarbuds() {
        val bean = pairLorvevel("PaMu Quiet Mini")
        // These values are expected to show as ANC bridge (anc 0x01), mode B (listening 1), the
        // touch switch off (touchTone 0), sound row 0 on (eq 1) and row 1 off (game 0).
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
        val rows = screen.findViewById<ListView>(R.id.lv_sound)
        // getChildAt returns only rows that are laid out, which is why the config asks for a tall
        // screen.
        fun row(i: Int) = rows.getChildAt(i).findViewById<Switch>(R.id.selected)
        assertTrue(row(0).isChecked)
        assertFalse(row(1).isChecked)
        assertEquals("0.9.0", screen.APIVersion)

        screen.findViewById<RadioButton>(R.id.rb_mode_A).performClick()
        screen.findViewById<RadioButton>(R.id.btn_anc_open).performClick()
        screen.findViewById<Switch>(R.id.touchSelected).performClick()
        row(0).performClick()
        // The two sound row taps are spaced by 1000 ms so the second one is not dropped as a
        // repeat.
        settle(1000)
        row(1).performClick()
        settle(2500)
        // Expected results: open gives anc 0x00, mode A gives listening 0, the touch switch gives
        // touchTone 1, row 0 gives eq 0 and row 1 gives game 1.
        buds().apply { assertEquals(listOf(0x00, 0, 1, 0, 1), listOf(anc, listening, touchTone, eq, game)) }
        // the screen shows what the earbuds answer (ANC is read again every 2 s)
        assertTrue(screen.findViewById<RadioButton>(R.id.btn_anc_open).isChecked)
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_mode_A).isChecked)
        assertTrue(screen.findViewById<Switch>(R.id.touchSelected).isChecked)
        assertFalse(row(0).isChecked)
        assertTrue(row(1).isChecked)
        // a set the earbuds refuse reads the value back (here one a long press changed meanwhile)
        buds().listening = 1
        screen.managerLorvevelEvent(2, 7)
        settle(500)
        // Mode B shows again because the screen took listening 1 from the earbud, not the mode A
        // it set earlier.
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_mode_B).isChecked)
    }

    /** The lists hand a row's view to another row as they scroll: a tap acts on the row shown. */
    @Test
    fun recycledRowsSetTheirOwnSetting() {
        val bean = pairLorvevel("PaMu Quiet Mini")
        buds().apply { eq = 0; game = 0 }
        val screen = Robolectric.buildActivity(DeviceDetailsActivity::class.java, Intent().putExtra("bean", bean)).setup().get()
        settle(3000)
        // The view built for row `from` is passed back as convertView for row `to`, as a ListView
        // does while scrolling.
        fun ListView.recycled(from: Int, to: Int) = adapter.getView(to, adapter.getView(from, null, this), this)
        // Row 1 is drawn in row 0's recycled view, so the tap must change game and leave eq at 0.
        screen.findViewById<ListView>(R.id.lv_sound).recycled(0, 1).performClick()
        settle(1000)
        assertEquals(listOf(0, 1), buds().run { listOf(eq, game) })
        // OtherSettingActivity is built without an intent, so it has to work from the paired
        // device alone.
        val other = Robolectric.buildActivity(OtherSettingActivity::class.java).setup().get()
        settle(1200)
        // Row 0 is drawn in row 1's recycled view, so only eq changes this time.
        other.findViewById<ListView>(R.id.otherSetList).recycled(1, 0).performClick()
        settle(1000)
        assertEquals(listOf(1, 1), buds().run { listOf(eq, game) })
    }

    @Test
    fun settingsScreensReadAndSetTheEarbuds() {
        val bean = pairLorvevel("PaMu Quiet Pro")
        // keys gets 5, 6, 3, 4 written at indexes 2 to 5, so keys[3] starts at 6. The left battery
        // is 60, while the right battery is not set here.
        buds().apply { listening = 2; touchTone = 0; game = 1; battery[0] = 60; byteArrayOf(5, 6, 3, 4).copyInto(keys, 2) }
        val hub = Robolectric.buildActivity(BlueSettingActivity::class.java, Intent().putExtra("bean", bean)).setup().get()
        settle(1500)
        assertEquals(60, hub.findViewById<ContentLoadingProgressBar>(R.id.left_progressbar).progress)
        assertEquals(70, hub.findViewById<ContentLoadingProgressBar>(R.id.right_progressbar).progress)
        // Each open waits 900 ms so the hub tap is not dropped. It then builds whatever activity
        // the tapped row started, and gives that screen 1200 ms to read the earbuds.
        fun open(row: Int): AppCompatActivity {
            settle(900)
            hub.findViewById<ListView>(R.id.listview).apply { performItemClick(getChildAt(row), row, 0) }
            val intent = shadowOf(hub).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
            return Robolectric.buildActivity(cls, intent).setup().get().also { settle(1200) }
        }
        fun ListView.switch(row: Int) = getChildAt(row).findViewById<CompoundButton>(R.id.selected)

        val update = open(3)
        assertTrue(update is T10MUpdateActivity)
        assertEquals("Current version: 0.9.0", update.findViewById<TextView>(R.id.current_version).text)

        // listening 2 shows as the switch on ANC row 2. Tapping row 0 and the touch switch are
        // checked later, in the assertion over all screens.
        val anc = open(1)
        val loops = anc.findViewById<ListView>(R.id.ancListView)
        assertTrue(loops.switch(2).isChecked)
        assertFalse(anc.findViewById<Switch>(R.id.touchSelected).isChecked)
        loops.getChildAt(0).performClick()
        anc.findViewById<Switch>(R.id.touchSelected).performClick()

        val other = open(2)
        val rows = other.findViewById<ListView>(R.id.otherSetList)
        // game 1 turns row 1 on and row 0 off; tapping row 0 sets eq, checked later.
        assertEquals(listOf(false, true), listOf(rows.switch(0).isChecked, rows.switch(1).isChecked))
        rows.getChildAt(0).performClick()

        val keyScreen = open(0)
        val leftDouble = keyScreen.findViewById<RecyclerView>(R.id.left_group)
        fun ticked(i: Int) = shadowOf(leftDouble.getChildAt(i).findViewById<ImageView>(R.id.checkbox).background).createdFromResId == R.mipmap.selected47
        // A row counts as ticked when its checkbox background was made from the selected47 image.
        // Here keys[3] holding 6 shows as row 5.
        assertTrue(ticked(5))
        leftDouble.getChildAt(0).performClick()
        settle(500)
        // After the tap on row 0, keys[3] is expected to hold 0x01 and row 0 to show ticked.
        assertTrue(ticked(0))
        // Taps made on earlier screens have settled during the later open calls, so all their
        // results are checked together here.
        buds().apply { assertEquals(listOf(0, 1, 1, 0x01), listOf(listening, touchTone, eq, keys[3].toInt())) }
        keyScreen.findViewById<ImageView>(R.id.restoreRight).performClick()
        settle(500)
        // The whole six-byte key array is compared, so any byte the restore changes or leaves
        // alone must match.
        assertEquals(listOf(0x0A, 0x0A, 0x04, 0x03, 0x01, 0x02), buds().keys.map { it.toInt() })
    }
}
