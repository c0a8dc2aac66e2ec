/*
 * Tests the Mine tab and the screens it leads to: profile editing, avatar capture and crop,
 * logout, account deletion, cache clearing, the update check and the about popup. Each test signs
 * a user in on its own backend, hosts MineFragment in a bare AppCompatActivity, and taps views
 * after short settles. Dialogs, popups and started activities are inspected through Robolectric
 * shadows. Results of started screens are fed back by hand with receiveResult. Some steps rely on
 * call order: consecutive taps need a pause between them, and each started activity has to be
 * taken from the shadow's queue before the next one can be read.
 */
package com.dallelor.smartwear.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.lastBtnId
import com.dallelor.smartwear.ui.DeleteAccountActivity
import com.dallelor.smartwear.ui.DocumentActivity
import com.dallelor.smartwear.ui.PersonalInformationActivity
import com.dallelor.smartwear.ui.backend
import com.dallelor.smartwear.ui.canLogIn
import com.dallelor.smartwear.ui.signedIn
import com.dallelor.smartwear.ui.started
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.view.InputCodeView
import com.yalantis.ucrop.UCropActivity
import kotlinx.android.synthetic.main.activity_personalinformation.*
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    @Before
    fun newProcess() { // taps are told apart per process, and FileProvider keeps its folders per process
        // Setting the field to -99 starts each test with no remembered tap. Clearing
        // FileProvider's private static sCache, through reflection, makes the next FileProvider
        // call build its folder mapping again.
        lastBtnId = -99
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which stop()
     * shuts down afterwards.
     */
    private val server = backend()

    @After
    fun stop() = server.stop()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The Mine tab in a host screen, as the details screens host it. */
    private fun mine(): Triple<org.robolectric.android.controller.ActivityController<AppCompatActivity>, AppCompatActivity, MineFragment> {
        // commitNow attaches the fragment at once, so its view exists before settle(1000) lets its
        // loads finish. The controller is returned so a test can pause and resume the host.
        val c = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val f = MineFragment()
        c.get().supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        settle(1000)
        return Triple(c, c.get(), f)
    }

    private fun MineFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    /**
     * The 900 ms settle before each tap keeps two taps from falling inside the app's window for
     * repeated taps.
     */
    private fun MineFragment.click(id: Int) { settle(900); requireView().findViewById<View>(id).performClick() }
    /**
     * Lists the root first, then each child's subtree in child order, so NumberPickers come back
     * in layout order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

    /** Turns the shown picker's wheels to these rows (or the date) and taps its finish button. */
    private fun pick(vararg rows: Int) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // With a DatePicker, the rows are year, month and day, and DatePicker months count from 0.
        // For example, pick(1990, 4, 7) becomes "1990-05-07" below. Without one, value i goes to
        // the i-th NumberPicker.
        val date = root.all().filterIsInstance<DatePicker>().singleOrNull()
        if (date != null) date.updateDate(rows[0], rows[1], rows[2])
        else rows.forEachIndexed { i, r -> root.all().filterIsInstance<NumberPicker>()[i].value = r }
        root.findViewById<View>(R.id.tv_finish).performClick()
    }

    @Test
    fun profileIsShownEditedWithPickersAndACroppedAvatarAndShownAgain() {
        // The expected user name "fay" is the part of the sign-in address before @.
        server.signedIn(app, "fay@mail.example", "secret1")
        val (c, host, f) = mine()
        assertEquals("fay", f.text(R.id.tv_username))
        assertEquals("170 cm", f.text(R.id.tv_height))
        f.click(R.id.userinfo)
        val p = Robolectric.buildActivity(PersonalInformationActivity::class.java, started(PersonalInformationActivity::class.java)).setup().get()
        // The personal screen writes heights without the space that the Mine tab uses.
        assertEquals("170cm", p.tvHeight.text.toString())
        p.tvSex.performClick(); pick(0)
        p.tvBirthday.performClick(); pick(1990, 4, 7)
        // Wheel value 131, written as 180 - 49, is expected to show as 180 cm. The weight wheels
        // 62 and 5 are expected to give "72.5kg".
        p.tvHeight.performClick(); pick(180 - 49)
        p.tvWeight.performClick(); pick(72 - 10, 5)
        assertEquals("72.5kg", p.tvWeight.text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Writes a solid 300x200 PNG, so it is not square before the crop.
        val photo = { o: OutputStream -> Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, o) }
        // Opens the avatar popup and taps the given source. It then drains the started activities
        // until the gallery or camera request appears and answers that request. The screen must
        // next start the crop: 69 is the request code the uCrop library uses for its crop screen.
        val avatar = { button: Int, answer: (Intent) -> Intent? ->
            settle(900)
            p.tv_update_head.performClick()
            assertTrue(shadowOf(app).latestPopupWindow.isShowing)
            p.mUpdateHeadPopup.findViewById<View>(button).performClick()
            settle(300)
            val pick = generateSequence { shadowOf(p).nextStartedActivityForResult }.first { it.intent.action in listOf(Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE) }
            shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, answer(pick.intent))
            shadowOf(p).nextStartedActivityForResult.also { assertEquals(69, it.requestCode) }
        }
        // The gallery answer carries a file Uri in its data. The crop request that follows it is
        // checked but not run.
        avatar(R.id.photoBtn) { File(p.cacheDir, "photo.png").let { f -> f.outputStream().use(photo); Intent().setData(Uri.fromFile(f)) } }
        // The camera answer writes into the Uri the screen passed as EXTRA_OUTPUT and returns no
        // data, so the screen must remember that Uri itself.
        val crop = avatar(R.id.cameraBtn) { app.contentResolver.openOutputStream(it.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use(photo); null }
        val u = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        // The uCrop screen runs for real on the crop intent, and its result code and intent are
        // fed back to the personal screen.
        shadowOf(p).receiveResult(crop.intent, shadowOf(u).resultCode, shadowOf(u).resultIntent)
        p.btn_save.performClick()
        settle(1000)
        assertEquals(app.getString(R.string.toast_save_success), toast())

        // Pausing and resuming the host is what makes the Mine tab show the saved profile.
        c.pause().resume()
        settle(1000)
        assertEquals("180 cm", f.text(R.id.tv_height))
        assertEquals("72.5 kg", f.text(R.id.tv_weight))
        assertEquals("Male" to "1990-05-07", f.sex to f.birthday)
        assertTrue(f.headurl!!.contains("/avatar/"))
        // The avatar is fetched over HTTP from headurl. A 200x200 size shows the 300x200 photo was
        // cropped to a square before upload.
        javax.imageio.ImageIO.read(java.net.URL(f.headurl)).let { assertEquals(200 to 200, it.width to it.height) }
    }

    /**
     * Checks that the crop starts even when the screen was rebuilt after the camera launched. Once
     * the screen is rebuilt, the camera result arrives with request code 1001 and no data. The
     * only source of the photo's Uri is state kept across recreate(), and the crop's input must
     * match the camera's EXTRA_OUTPUT.
     */
    @Test
    fun cameraPhotoIsCroppedWhenTheScreenWasRecreatedMeanwhile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val c = Robolectric.buildActivity(PersonalInformationActivity::class.java).setup()
        settle(900)
        c.get().tv_update_head.performClick()
        c.get().mUpdateHeadPopup.findViewById<View>(R.id.cameraBtn).performClick(); settle(300)
        val shot = generateSequence { shadowOf(c.get()).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        c.recreate()
        shadowOf(c.get()).callOnActivityResult(1001, Activity.RESULT_OK, null)
        val crop = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(69, crop.requestCode)
        assertEquals(shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), crop.intent.getParcelableExtra<Uri>("com.yalantis.ucrop.InputUri"))
    }

    @Test
    fun logoutAndPrivacyPopupsShowTheirLayoutAndClose() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Both popups are given the host as context before apply and show, and each must close on
        // its cancel button.
        for (popup in listOf(com.dallelor.smartwear.popupview.logoutPopup().setContext(host), com.dallelor.smartwear.popupview.privacyTxtPopupWindow().setContext(host))) {
            popup.apply().showAtAnchorView(host.window.decorView, 0, 0)
            assertTrue(shadowOf(app).latestPopupWindow.isShowing)
            popup.findViewById<View>(R.id.cancelBtn).performClick()
            assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        }
    }

    @Test
    fun logOutAndDeleteAccountWithACode() {
        server.signedIn(app, "gus@mail.example", "secret1")
        val (_, host, f) = mine()
        f.click(R.id.logout_btn)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        f.mLogoutPopup.findViewById<View>(R.id.sureBtn).performClick()
        assertFalse(popup.isShowing)
        // Confirming logout empties the stored uid, and the host finishes with result 101.
        assertEquals("", SPUtils[app, "uid", ""])
        assertEquals(101, shadowOf(host).resultCode)
        assertTrue(host.isFinishing)

        server.signedIn(app, "hal@mail.example", "secret1")
        val (_, host2, f2) = mine()
        f2.click(R.id.delete_account)
        // Started activities are drained until the request for DeleteAccountActivity, so that its
        // intent can be used for the result below.
        val req = generateSequence { shadowOf(host2).nextStartedActivityForResult }.first { it.intent.component?.className == DeleteAccountActivity::class.java.name }
        val d = Robolectric.buildActivity(DeleteAccountActivity::class.java, req.intent).setup().get()
        d.findViewById<CheckBox>(R.id.ck_deleteTxt).performClick()
        d.findViewById<View>(R.id.tv_get_code).performClick()
        settle(1000)
        val code = server.lastCode("hal@mail.example")
        val del = { typed: String ->
            d.findViewById<InputCodeView>(R.id.verification_code).setText(typed)
            settle(900)
            d.findViewById<View>(R.id.btn_delete).performClick()
            settle(1000)
        }
        // Of two fixed six-digit codes, the one that differs from the issued code is typed, so
        // this first attempt always fails.
        del(if (code == "000000") "111111" else "000000")
        assertEquals("Wrong verification code", toast())
        assertFalse(d.isFinishing)
        del(code)
        assertEquals("Account deleted", toast())
        // Deletion returns result 100. Feeding that result back to the host ends it with 101, the
        // same code as a logout.
        assertEquals(100, shadowOf(d).resultCode)
        assertTrue(d.isFinishing)
        assertEquals("", SPUtils[app, "userName", ""])
        assertFalse(server.canLogIn("hal@mail.example", "secret1"))
        shadowOf(host2).receiveResult(req.intent, 100, null)
        assertEquals(101, shadowOf(host2).resultCode)
        assertTrue(host2.isFinishing)
    }

    @Test
    fun clearCacheUpdateCheckAndAbout() {
        val (_, _, f) = mine()
        // The junk file stands for cached data, and the confirm button must remove it.
        val junk = File(app.cacheDir, "junk").apply { writeText("x") }
        f.click(R.id.clear_cache)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals(app.getString(R.string.toast_clean_success), toast())
        assertFalse(junk.exists())

        f.click(R.id.check_update)
        settle(1000)
        assertEquals(app.getString(R.string.isNewVer), toast())
        // Only after the server announces 1.1.0 does the check open a view intent for the server's
        // APK URL; before that it shows the "is new" toast.
        server.setAppVersion("1.1.0", 32, false)
        f.click(R.id.check_update)
        settle(1000)
        val store = started(Intent.ACTION_VIEW)
        assertEquals(server.url() + "/app/smartwear.apk", store.dataString)

        f.click(R.id.more_btn)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        f.mMorePopup.findViewById<View>(R.id.tv_appVersion).performClick()
        // Tapping the version row shows this fixed text and closes the popup.
        assertEquals("V1.0.13", toast())
        assertFalse(popup.isShowing)
        f.click(R.id.more_btn)
        f.mMorePopup.findViewById<View>(R.id.tv_softwareTxt).performClick()
        val d = Robolectric.buildActivity(DocumentActivity::class.java, started(DocumentActivity::class.java)).setup().get()
        // The software terms row opens DocumentActivity, whose web view loads
        // GlobalUtil.LICENCE_EN.
        assertEquals(GlobalUtil.LICENCE_EN, shadowOf(d.findViewById<android.webkit.WebView>(R.id.docWebView)).lastLoadedUrl)
    }
}
