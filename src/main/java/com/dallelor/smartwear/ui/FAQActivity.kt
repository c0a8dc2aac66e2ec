/*
 * Shows the FAQ layout with a title row, and the title row's back arrow closes the screen by
 * routing its click through onClick to onBackPressed.
 */
package com.dallelor.smartwear.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dallelor.smartwear.R

class FAQActivity : BaseActivity(), View.OnClickListener {
    override fun initView() {

    }

    override fun initBar() {
        initTitle()
    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.faq_act_title)
    }

    override fun onClick(v: View?) {
        onBackPressed()
    }

    override fun addView(): Int = R.layout.activity_f_a_q
}
