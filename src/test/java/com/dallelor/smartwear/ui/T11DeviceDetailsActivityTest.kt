/*
 * Holds shared helpers and the tests for T11DeviceDetailsActivity. open records every screen
 * controller it builds, and closeScreens tears them all down after a test. The RecyclerView
 * helpers lay a list out so its rows exist, then reach rows inside dialogs by fragment tag. Each
 * test starts a backend, enables the adapter and resets the battery cache. It then opens the
 * screen for an Earbud address and checks the Earbud's state and the screen's labels after each
 * click.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.saveDeviceMap
import com.realsil.sdk.bbpro.internal.Earbud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Screens a test opened: closed after it, so that their callbacks on the shared SDK manager don't outlive it. */
val opened = mutableListOf<ActivityController<*>>()

/**
 * The controller is recorded before it is returned, so a screen still gets closed even if the test
 * later fails.
 */
fun <T : android.app.Activity> open(cls: Class<T>, intent: Intent?) = Robolectric.buildActivity(cls, intent).also { opened += it }

fun closeScreens() {
    // runCatching keeps one screen's failed teardown from stopping the rest; the list is then
    // emptied for the next test.
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
}

/** Opens a Realsil screen for the stand-in earbuds named [name] at [address]. */
fun <T : FragmentActivity> realsil(cls: Class<T>, name: String, address: String) =
    open(cls, Intent().putExtra("bean", BluetoothBean(address, name, name, 1, true)))

/** Row [i] of a list, laid out so that its views exist. */
fun RecyclerView.row(i: Int): View {
    // Measured and laid out at an exact 1000 by 3000 so rows get view holders; unlaid,
    // findViewHolderForAdapterPosition returns null.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 3000)
    // Throws if row i lies beyond the 3000-pixel height or the list.
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** The list in the dialog shown under [tag]. */
fun FragmentActivity.dialogList(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment)
    .dialog!!.findViewById<RecyclerView>(R.id.eq_list_view)

/** Row [i] of the list in the dialog shown under [tag]. */
fun FragmentActivity.dialogRow(tag: String, i: Int) = dialogList(tag).row(i)

@RunWith(RobolectricTestRunner::class)
class T11DeviceDetailsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // BatteryUtil's cache is reset so the screen's battery text comes only from this test's
        // earbuds.
        BatteryUtil.resetBatteryValue() // the app-wide battery cache outlives earlier tests' screens
        // The screen allows 16 s of real time for the earbuds' first answers; a cold JVM spends
        // longer than that loading the screen's classes, so they are loaded once beforehand.
        Robolectric.buildActivity(T11DeviceDetailsActivity::class.java).setup().pause().stop().destroy()
    }

    @After
    fun tearDown() {
        // Screens are closed before the server stops, so none is still talking to it.
        closeScreens()
        server.stop()
    }

    private fun T11DeviceDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun T11DeviceDetailsActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun deviceScreenLoadsThenDrivesTheEarbuds() {
        val bud = Earbud.of("00:11:22:33:44:01")
        // The device map gets an entry for this address first, so the rename below has an entry to
        // update.
        app.saveDeviceMap(mapOf(bud.address to BluetoothBean(bud.address, "T11", "T11", 1, true)))
        val c = realsil(T11DeviceDetailsActivity::class.java, "T11", bud.address).setup()
        val a = c.get()
        // Lets the screen link and read the earbuds before anything is checked.
        settle(3000)
        assertTrue(bud.connected)
        assertFalse(a.isFinishing)
        assertEquals("80%", a.text(R.id.tv_left_value))
        assertEquals("75%", a.text(R.id.tv_right_value))

        // Each mode click is followed by a short settle: open turns ANC on, bridge turns
        // pass-through on and ANC off, off clears both.
        a.click(R.id.btn_anc_open); settle(300)
        assertTrue(bud.ancEnabled)
        a.click(R.id.btn_anc_bridge); settle(300)
        assertTrue(bud.aptEnabled && !bud.ancEnabled)
        a.click(R.id.btn_anc_off); settle(300)
        assertFalse(bud.aptEnabled || bud.ancEnabled)
        a.click(R.id.rb_mode_A); settle(300)
        assertEquals(2, bud.listeningModeCycle)

        a.click(R.id.btn_eq_sound); settle(300)
        // The third row of the EQ dialog makes index 2 the active EQ, and the button shows the
        // name at that index in eq_names.
        a.dialogRow("eqDialog", 2).performClick(); settle(300)
        assertEquals(2, bud.activeEq[0])
        assertEquals(a.resources.getStringArray(R.array.eq_names)[2], a.text(R.id.btn_eq_sound))

        a.click(R.id.btn_game_mode); settle(400)
        // The game-mode button opens a popup; the low-latency entry needs a longer settle before
        // the level is read.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_game_low_latency).performClick(); settle(1000)
        assertEquals(4, bud.latencyLevel)
        assertEquals(a.getString(R.string.game_low_latency), a.text(R.id.btn_game_mode))

        a.click(R.id.btn_alert_sound); settle(300)
        a.dialogRow("languageDialog", 2).performClick(); settle(300)
        assertEquals(2, bud.ttsLanguage)

        // The rename popup changes the label and also the saved device map entry for this address.
        a.click(R.id.iv_change_name); settle(300)
        shadowOf(app).latestPopupWindow.contentView.apply {
            findViewById<EditText>(R.id.et_device_name).setText("My buds")
            findViewById<View>(R.id.sureBtn).performClick()
        }
        assertEquals("My buds", a.text(R.id.tv_equipment_name))
        assertEquals("My buds", app.getDeviceMap()!![bud.address]!!.equipmentName)

        // Confirming the disconnect finishes the screen; the earbud only reports disconnected once
        // the screens are closed.
        a.click(R.id.iv_disconnect); settle(300)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.sureBtn).performClick()
        assertTrue(a.isFinishing)
        closeScreens(); settle(300)
        assertFalse(bud.connected)
    }

    @Test
    fun t12SetsAptVolumeInPassThroughAndTogglesEarDetection() {
        val bud = Earbud.of("00:11:22:33:44:02")
        // The "Pamu Slide 2" name is what sets up the T12 case this test is named for.
        val a = realsil(T11DeviceDetailsActivity::class.java, "Pamu Slide 2", bud.address).setup().get()
        settle(3000)
        assertFalse(a.isFinishing)
        a.click(R.id.btn_vocal_mode); settle(400)
        // The third volume row turns pass-through on at level 15, and the label is index 2 of
        // t12_apt_volume.
        a.dialogRow("volumeDialog", 2).performClick(); settle(800)
        assertTrue(bud.aptEnabled)
        assertEquals(15, bud.aptVolumeLevel)
        assertEquals(a.resources.getStringArray(R.array.t12_apt_volume)[2], a.text(R.id.btn_vocal_mode))

        val ear = a.findViewById<android.widget.Switch>(R.id.selected_ear_detection)
        assertTrue(ear.isChecked)
        // The switch is marked pressed, as a touch would leave it, before the click.
        ear.isPressed = true
        ear.performClick(); settle(300)
        assertFalse(bud.earDetectionOn)
        assertFalse(ear.isChecked)
    }

    /** Opens each row's dialog on [name]'s screen, recreates the screen: every dialog is gone. */
    private fun dialogsCloseWhenRecreated(name: String, rows: Map<Int, String>) {
        val c = realsil(T11DeviceDetailsActivity::class.java, name, Earbud.of("00:11:22:33:44:03").address).setup()
        settle(3000)
        // dialogList is called only for its check: the cast and !! fail at once if a dialog didn't
        // open.
        rows.forEach { (row, tag) -> c.get().click(row); settle(400); c.get().dialogList(tag) }
        // Recreating the screen is where every open dialog must go away.
        val a = c.recreate().get()
        settle(400)
        rows.values.forEach { assertEquals(null, a.supportFragmentManager.findFragmentByTag(it)) }
    }

    @Test
    fun openEqAndLanguageDialogsAreClosedWhenTheScreenIsRecreated() =
        dialogsCloseWhenRecreated("T11", mapOf(R.id.btn_eq_sound to "eqDialog", R.id.btn_alert_sound to "languageDialog"))

    @Test
    fun volumePickerOpenWhileTheScreenIsRecreatedIsClosed() =
        dialogsCloseWhenRecreated("Pamu Slide 2", mapOf(R.id.btn_vocal_mode to "volumeDialog"))
}
