/*
 * Robolectric tests of the password-reset flow against a test backend. screen types an account and
 * asks for a code. reset fills the code and the two password fields, then confirms. Each step
 * waits with settle so that the backend reply and its toast arrive before anything is asserted. A
 * successful reset finishes the screen, and the new password then works on the login screen.
 * Refused resets leave the old password in place.
 */
package com.dallelor.smartwear.ui

import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.lastBtnId
import kotlinx.android.synthetic.main.activity_forgetpassword.*
import kotlinx.android.synthetic.main.activity_login.btn_login
import kotlinx.android.synthetic.main.activity_login.ck_privacyTxt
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
import kotlinx.android.synthetic.main.activity_login.edit_password as loginPassword
import kotlinx.android.synthetic.main.activity_login.edit_phone as loginPhone

@RunWith(RobolectricTestRunner::class)
class ForgetPasswordActivityTest {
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
    private val account = "eve@mail.example"

    @After
    fun stop() = server.stop()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The 900 ms wait before confirming keeps this tap from falling inside the drop window after
     * the previous tap. The 1000 ms wait after it lets the reply and its toast arrive.
     */
    private fun ForgetPasswordActivity.reset(code: String, password: String, again: String) {
        verification_code.setText(code)
        edit_password.setText(password)
        edit_password_again.setText(again)
        settle(900)
        btn_confirm.performClick()
        settle(1000)
    }

    /**
     * Asking for the code is part of building the screen, so every caller starts with a sent code,
     * or with the refusal toast for an unknown account.
     */
    private fun screen(account: String) = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get().apply {
        edit_phone.setText(account)
        tv_get_code.performClick()
        settle(1000)
    }

    @Test
    fun resetWithTheSentCodeAndTheNewPasswordLogsIn() {
        server.newAccount(account, "oldpass1")
        val f = screen(account)
        assertEquals("The verification code has been sent", toast())
        // lastCode gives the code the backend issued for this account, so the reset uses the real
        // code.
        f.reset(server.lastCode(account), "newpass1", "newpass1")
        assertEquals("Password changed", toast())
        assertTrue(f.isFinishing)

        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The privacy box is ticked first; with it unticked, login shows the privacy popup instead
        // of signing in.
        l.ck_privacyTxt.performClick()
        l.loginPhone.setText(account)
        l.loginPassword.setText("newpass1")
        l.btn_login.performClick()
        settle(1000)
        // The login result is read from the application's queue of started activities.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetRefusesAnUnknownAccountMissingOrUnequalPasswordsAndAWrongCode() {
        // An unknown account is refused as soon as the code is asked for, so no code is ever
        // issued for it.
        screen("nobody@mail.example")
        assertEquals("This account is not registered", toast())
        server.newAccount(account, "oldpass1")
        val f = screen(account)
        val code = server.lastCode(account)
        f.reset(code, "", "")
        assertEquals(app.getString(R.string.toast_login_password_empty), toast())
        f.reset(code, "newpass1", "newpass2")
        assertEquals(app.getString(R.string.toast_forgetpassword_password_inconsistent), toast())
        // This always picks a six-digit code other than the real one: if "000000" was sent it uses
        // "111111", otherwise "000000".
        f.reset(if (code == "000000") "111111" else "000000", "newpass1", "newpass1")
        assertEquals("Wrong verification code", toast())
        // After three refused attempts the screen is still open and the new password does not
        // work.
        assertFalse(f.isFinishing || server.canLogIn(account, "newpass1"))
        assertTrue(server.canLogIn(account, "oldpass1"))
    }
}
