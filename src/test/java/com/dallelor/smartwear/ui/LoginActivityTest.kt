/*
 * Robolectric tests of LoginActivity against a test backend. A password login stores the user
 * name, uid and id through SPUtils, finishes the screen and starts MainActivity. Empty fields, an
 * unticked privacy box and a wrong password are each refused and store no uid. The Google and
 * Facebook buttons are also expected to store a uid and open MainActivity.
 */
package com.dallelor.smartwear.ui

import android.view.View
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.lastBtnId
import com.dallelor.smartwear.utils.SPUtils
import kotlinx.android.synthetic.main.activity_login.*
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Runs before every test so that no test begins with a button id left over from an earlier
     * one.
     */
    @Before
    fun newProcess() { lastBtnId = -99 } // taps are told apart per process

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend, stopped in
     * stop().
     */
    private val server = backend()

    @After
    fun stop() = server.stop()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * signIn waits only after the tap. The next tap in a test therefore always comes at least 1000
     * ms later, past the window in which a repeated tap is dropped.
     */
    private fun LoginActivity.signIn(account: String, password: String) {
        edit_phone.setText(account)
        edit_password.setText(password)
        btn_login.performClick()
        settle(1000)
    }

    /**
     * MainActivity is started on the application, not on the login activity, so the application
     * shadow is asked.
     */
    private fun assertMainOpened() = assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    @Test
    fun passwordLoginSavesTheAccountAndOpensMain() {
        server.newAccount("ann@mail.example", "secret1")
        val a = login()
        a.ck_privacyTxt.performClick()
        a.signIn("ann@mail.example", "secret1")
        // SPUtils reads take a default, and "" here stands for a missing value.
        assertEquals("ann@mail.example", SPUtils[app, "userName", ""])
        assertTrue(SPUtils[app, "uid", ""].toString().isNotEmpty() && SPUtils[app, "id", ""].toString().isNotEmpty())
        assertTrue(a.isFinishing)
        assertMainOpened()
    }

    @Test
    fun loginRefusesEmptyFieldsTheUntickedBoxAndAWrongPassword() {
        server.newAccount("bob@mail.example", "secret1")
        val a = login()
        // The account is checked first, then the password, and only then the privacy box.
        a.signIn("", "secret1")
        assertEquals(app.getString(R.string.toast_login_account_empty), ShadowToast.getTextOfLatestToast())
        a.signIn("bob@mail.example", "")
        assertEquals(app.getString(R.string.toast_login_password_empty), ShadowToast.getTextOfLatestToast())
        a.signIn("bob@mail.example", "secret1")
        // With both fields filled but the box unticked, a popup appears and nothing is stored yet.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("", SPUtils[app, "uid", ""])
        // Pressing the popup's sure button closes it and ticks the box, so the next sign-in needs
        // no extra tap.
        popup.contentView.findViewById<View>(R.id.sureBtn).performClick()
        assertFalse(popup.isShowing)
        assertTrue(a.ck_privacyTxt.isChecked)
        a.signIn("bob@mail.example", "wrong12")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals("", SPUtils[app, "uid", ""])
    }

    @Test
    fun googleAndFacebookSignInLogInThroughThirdPartLogin() {
        for (button in listOf(R.id.btn_google, R.id.btn_facebook)) {
            // uid is removed before each button, so the second pass cannot pass on the uid left by
            // the first.
            SPUtils.remove(app, "uid")
            val a = login()
            a.ck_privacyTxt.performClick()
            a.findViewById<View>(button).performClick()
            settle(1000)
            assertTrue(SPUtils[app, "uid", ""].toString().isNotEmpty())
            assertMainOpened()
        }
    }
}
