/*
 * Drives the splash screen through privacy consent. On a first start a popup appears. Agreeing
 * leads to the login screen, and only setting that screen up starts push, whose start is seen as
 * any log under the JPush tag. The consent is stored, so the application's next onCreate starts
 * push on its own. Cancelling ends the process with status 0 and stores nothing, while stored
 * consent plus saved ids send the splash straight to the main screen.
 */
package com.dallelor.smartwear.ui

import android.content.Intent
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.MyApplication
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * The Robolectric application, shared by launch, the preferences and the shadow lookups.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Launched with the package's launcher intent, so the splash starts as it would from the home
     * screen.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * True once anything was logged under the JPush tag; ShadowLog keeps these logs until cleared.
     */
    private fun pushStarted() = ShadowLog.getLogsForTag("JPush").isNotEmpty()

    @Test
    fun firstStartShowsThePrivacyPopupAndAgreeOpensLoginWhichStartsPushAndStoresConsent() {
        // Push must not have started before the splash runs.
        assertFalse(pushStarted())
        launch()
        // The popup is shown after a delay, so the clock is moved on before looking for it.
        settle(1500)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<android.view.View>(R.id.sureBtn).performClick()
        assertFalse(popup.isShowing)
        settle(3000)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Agreeing and moving to login is not enough; push starts only with the login screen
        // below.
        assertFalse(pushStarted())
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        assertTrue(pushStarted())
        // Consent is stored as "init" under "initprivacy"; the empty-string default means nothing
        // was stored.
        assertEquals("init", SPUtils[app, "initprivacy", ""])
        // Cleared so that the check below sees only what the second onCreate logs.
        ShadowLog.clear()
        (app as MyApplication).onCreate() // the next start of the process
        assertTrue(pushStarted())
    }

    @Test
    fun cancelLeavesTheApp() {
        launch()
        settle(1500)
        var status: Int? = null
        // Turns System.exit into a SecurityException that records the status, so the test JVM
        // keeps running; the empty checkPermission lets every other check pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(s: Int) { status = s; throw SecurityException("exit") }
        })
        try {
            shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.cancelBtn).performClick()
        } catch (e: SecurityException) {
        } finally {
            // Removed in finally so later tests run without the exit trap even if the click throws
            // something else.
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
        assertEquals("", SPUtils[app, "initprivacy", ""])
    }

    @Test
    fun consentAndSavedLoginOpenMainActivity() {
        // Consent and both login ids are stored before launch, which is the case that skips the
        // popup and login.
        SPUtils.put(app, "initprivacy", "init")
        SPUtils.put(app, "uid", "7")
        SPUtils.put(app, "id", "7")
        launch()
        settle(3000)
        val next: Intent? = shadowOf(app).nextStartedActivity
        assertNotNull(next)
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }
}
