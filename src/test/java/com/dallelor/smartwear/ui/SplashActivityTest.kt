package com.dallelor.smartwear.ui

import android.content.Intent
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    @Test
    fun firstStartShowsThePrivacyPopupAndAgreeStoresConsent() {
        launch()
        settle(1500)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<android.view.View>(R.id.sureBtn).performClick()
        assertEquals("init", SPUtils[app, "initprivacy", ""])
    }

    @Test
    fun consentAndSavedLoginOpenMainActivity() {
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
