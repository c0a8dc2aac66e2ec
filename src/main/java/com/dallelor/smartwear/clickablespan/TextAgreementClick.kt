/*
 * A clickable text span, drawn red without an underline, that opens DocumentActivity when tapped,
 * titled with the disclaimer string and with type 6.
 */
package com.dallelor.smartwear.clickablespan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.dallelor.smartwear.R
import com.dallelor.smartwear.ui.DocumentActivity

/**
 * 自定义文字点击: 用户协议
 */
class TextAgreementClick(context: Context) : ClickableSpan() {
    var mContext = context
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // These are set after super so they override the link colour and underline that super
        // applies.
        ds.color = Color.RED
        ds.isUnderlineText = false //设置下划线显示
    }

    override fun onClick(widget: View) {
        val intent = Intent()
        intent.setClass(mContext, DocumentActivity::class.java)
        intent.putExtra("titleName", mContext.getString(R.string.disclaimer))
        intent.putExtra("type", 6)
        // No FLAG_ACTIVITY_NEW_TASK is added, so mContext needs to be an Activity context.
        mContext.startActivity(intent)
    }
}
