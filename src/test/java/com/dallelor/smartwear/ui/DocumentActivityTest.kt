/*
 * Robolectric tests that open DocumentActivity from the login, register and user-manual screens
 * and check what each opened page shows. assertPage builds the activity from an intent that
 * another screen has just started, so each check has to come right after the tap that started it.
 * A page counts as correct when its title matches the string resource and its WebView last loaded
 * the expected URL. For web pages it also expects no remotePDFViewPager. The third manual row is
 * checked differently: it expects a visible pdfViewPager instead.
 */
package com.dallelor.smartwear.ui

import android.text.Spanned
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.clickablespan.TextAgreementClick
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.utils.lastBtnId
import com.dallelor.smartwear.utils.GlobalUtil
import android.content.Intent
import kotlinx.android.synthetic.main.activity_document.*
import kotlinx.android.synthetic.main.activity_login.tv_privacyTxt
import kotlinx.android.synthetic.main.activity_register.tv_privacyTxt as registerPrivacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentActivityTest {
    /**
     * Runs before every test so that no test begins with a button id left over from an earlier
     * one.
     */
    @Before
    fun newProcess() { lastBtnId = -99 } // taps are told apart per process

    /**
     * setup() takes the activity through create, start and resume, so its views and WebView are
     * ready when get() returns it.
     */
    private fun document(intent: Intent) = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get()

    private fun assertPage(intent: Intent, title: Int, url: String) {
        val d = document(intent)
        assertEquals(d.getString(title), d.title_left.text)
        // The WebView shadow records the last URL passed to it, so no page has to load for this
        // check.
        assertEquals(url, shadowOf(d.docWebView).lastLoadedUrl)
        assertNull(d.remotePDFViewPager) // web pages are not fetched again as a PDF
    }

    @Test
    fun privacyAndAgreementPagesOpenFromLoginAndRegister() {
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        l.tv_privacyTxt.performClick()
        assertPage(started(DocumentActivity::class.java), R.string.privacy, GlobalUtil.PRIVACY_EN)
        // single() fails if the popup text has no TextAgreementClick span or has more than one, so
        // the text must carry exactly one clickable agreement link.
        val text = l.mPrivacyTxtPopup.findViewById<TextView>(R.id.tv_popup_content).text as Spanned
        text.getSpans(0, text.length, TextAgreementClick::class.java).single().onClick(l.window.decorView)
        assertPage(started(DocumentActivity::class.java), R.string.disclaimer, GlobalUtil.REGISTER_EN)
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The register tap comes after the login taps, so waiting 900 ms puts it past the 800 ms
        // window in which a repeated tap is dropped.
        settle(900)
        r.registerPrivacy.performClick()
        assertPage(started(DocumentActivity::class.java), R.string.privacy, GlobalUtil.PRIVACY_EN)
    }

    @Test
    fun supportManualRowsOpenTheGuideTheManualAndTheProductFaqPdf() {
        val server = backend()
        // The manual screen reads the device from the "bean" extra, here a T10 at a fixed address.
        val intent = Intent().putExtra("bean", BluetoothBean("00:11:22:33:44:55", "T10", "T10", 1, true))
        val m = Robolectric.buildActivity(UserManualActivity::class.java, intent).setup().get()
        settle(1000)
        val list = m.findViewById<ListView>(R.id.listview)
        // performItemClick needs a row view, so one is taken from the adapter for position 0 and
        // passed with its position and id.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertPage(started(DocumentActivity::class.java), R.string.start_guide, GlobalUtil.QSG_EN)
        settle(900) // a second tap within 800 ms is dropped
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertPage(started(DocumentActivity::class.java), R.string.manual, GlobalUtil.MANUAL_EN)
        settle(900)
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        // This row opens a PDF rather than a web page, so the screen is given 1500 ms to fetch it
        // before the pager is expected to show two pages.
        val d = document(started(DocumentActivity::class.java))
        settle(1500)
        assertEquals(View.VISIBLE, d.pdfViewPager.visibility)
        assertEquals(2, d.pdfViewPager.adapter!!.count)
        server.stop()
    }
}
