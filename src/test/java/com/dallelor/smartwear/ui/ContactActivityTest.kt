/*
 * Checks that tapping the first contact row dials the number shown on that row, and that the FAQ
 * screen's title and back button work.
 */
package com.dallelor.smartwear.ui

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.dallelor.smartwear.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactActivityTest {
    @Test
    fun contactDialsTheServiceNumberAndFaqGoesBack() {
        val c = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        val list = c.findViewById<ListView>(R.id.contactListView)
        val row = list.adapter.getView(0, null, list)
        list.performItemClick(row, 0, 0)
        // started skips any other started activity, such as a permission request, until it finds a
        // dial intent.
        val dial = started(Intent.ACTION_DIAL)
        // The number is read from the row view itself, so the test doesn't depend on a fixed
        // number.
        assertEquals("tel:" + row.findViewById<TextView>(R.id.phoneNum).text, dial.dataString)

        val f = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        assertEquals(f.getString(R.string.faq_act_title), f.findViewById<TextView>(R.id.title_left).text)
        f.findViewById<android.view.View>(R.id.backLeft).performClick()
        // The back button only finishes the FAQ screen.
        assertTrue(f.isFinishing)
    }
}
