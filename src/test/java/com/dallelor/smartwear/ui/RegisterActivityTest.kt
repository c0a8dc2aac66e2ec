/*
 * Robolectric tests of registration against a test backend. The register screen asks for a code,
 * needs the privacy box ticked, and starts SetPasswordActivity for a result. The password screen
 * creates the account, finishes with RESULT_OK, and that result closes the register screen. Short
 * or wrong input is refused at each step. A wrong code is caught only when the password is
 * confirmed.
 */
package com.dallelor.smartwear.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.lastBtnId
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.android.synthetic.main.activity_setpassword.*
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
class RegisterActivityTest {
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
    private val account = "dan@mail.example"

    @After
    fun stop() = server.stop()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The register screen with the account typed, a code asked for and the box ticked; returns the started SetPasswordActivity intent. */
    private fun registerUpToPassword(code: (String) -> String): Pair<RegisterActivity, Intent> {
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        r.edit_phone.setText(account)
        r.tv_get_code.performClick()
        settle(1000)
        assertEquals("The verification code has been sent", toast())
        // After a code is sent, the button is disabled and shows a countdown such as "59s", which
        // is what the regex matches.
        assertFalse(r.tv_get_code.isEnabled)
        assertTrue(r.tv_get_code.text.matches(Regex("\\d+s")))
        // The lambda receives the code the backend issued and returns the one to type, so a caller
        // can use the real code or a wrong one.
        r.verification_code.setText(code(server.lastCode(account)))
        r.ck_privacyTxt.performClick()
        r.btn_next_step.performClick()
        // The password screen is started for a result, so it is read from the for-result queue,
        // and its intent is returned for building that screen.
        val next = shadowOf(r).nextStartedActivityForResult
        assertEquals(SetPasswordActivity::class.java.name, next.intent.component!!.className)
        return r to next.intent
    }

    /**
     * confirm waits only after the tap; the following confirm therefore comes 1000 ms later, past
     * the window in which a repeated tap is dropped.
     */
    private fun SetPasswordActivity.confirm(password: String, again: String) {
        edit_password.setText(password)
        edit_password_again.setText(again)
        btn_confirm.performClick()
        settle(1000)
    }

    @Test
    fun registerWithTheSentCodeMakesTheAccountAndClosesBothScreens() {
        val (r, intent) = registerUpToPassword { it }
        val s = Robolectric.buildActivity(SetPasswordActivity::class.java, intent).setup().get()
        // Unequal passwords are refused on the screen itself, and it stays open for another try.
        s.confirm("secret1", "secret2")
        assertEquals(app.getString(R.string.toast_forgetpassword_password_inconsistent), toast())
        assertFalse(s.isFinishing)
        s.confirm("secret1", "secret1")
        assertEquals("Registration successful", toast())
        assertTrue(s.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        // The test hands the RESULT_OK back to the register screen itself, and the register screen
        // finishes on it.
        shadowOf(r).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(r.isFinishing)
        assertTrue(server.canLogIn(account, "secret1"))
    }

    @Test
    fun registerRefusesMissingInputAWrongCodeAndAShortPassword() {
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // With no account typed, asking for a code is refused before any request goes out.
        r.tv_get_code.performClick()
        assertEquals(app.getString(R.string.toast_login_account_empty), toast())
        r.edit_phone.setText(account)
        // A three-digit code is refused with the verification code toast before the box or the
        // backend is checked.
        r.verification_code.setText("123")
        r.btn_next_step.performClick()
        assertEquals(app.getString(R.string.toast_forgetpassword_verificationcode), toast())
        r.verification_code.setText("123456")
        // Waiting 900 ms puts the second next-step tap past the window in which a repeated tap is
        // dropped.
        settle(900)
        r.btn_next_step.performClick()
        settle(300)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // Cancel closes the privacy popup without ticking the box, unlike the login popup's sure
        // button.
        popup.contentView.findViewById<View>(R.id.cancelBtn).performClick()
        assertFalse(popup.isShowing || r.ck_privacyTxt.isChecked)

        // The wrong code passes the register screen and is refused only by the backend when the
        // password is confirmed. It uses "111111" if "000000" was sent, otherwise "000000".
        val (_, intent) = registerUpToPassword { code -> if (code == "000000") "111111" else "000000" }
        val s = Robolectric.buildActivity(SetPasswordActivity::class.java, intent).setup().get()
        s.confirm("secret1", "secret1")
        assertEquals("Wrong verification code", toast())
        assertFalse(s.isFinishing || server.canLogIn(account, "secret1"))

        val (_, intent2) = registerUpToPassword { it }
        val s2 = Robolectric.buildActivity(SetPasswordActivity::class.java, intent2).setup().get()
        // "abc" has 3 characters, under the 6 to 32 range, so it is refused and the screen stays
        // open.
        s2.confirm("abc", "abc")
        assertEquals("The password must have 6 to 32 characters", toast())
        assertFalse(s2.isFinishing)
    }
}
