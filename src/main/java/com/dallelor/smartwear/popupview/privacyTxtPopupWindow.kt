package com.dallelor.smartwear.popupview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dallelor.smartwear.R
import com.zyyoona7.popup.BasePopup

/**
 * Two-button popup for the privacy text layout, sized to its content. Both buttons route to
 * onClick: cancel closes the popup, while confirm only passes "confirm" to onClickListener.
 */
class privacyTxtPopupWindow(): BasePopup<privacyTxtPopupWindow>(), View.OnClickListener {
    var onClickListener: ((value: String) -> Unit)? = null
    private constructor(context: Context?) : this() {
        setContext(context)
    }

    override fun initViews(view: View, popup: privacyTxtPopupWindow) {
        //view 为当前popup对应的View
        findViewById<TextView>(R.id.cancelBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.sureBtn).setOnClickListener(this)
    }

    override fun initAttributes() {
        // Runs first in apply(): the content view set here is inflated before initViews.
        setContentView(R.layout.popup_privacytxt)
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        setDimValue(0.5f)
        setFocusable(true)
        setFocusAndOutsideEnable(true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelBtn -> {
                dismiss()
            }
            R.id.sureBtn -> {
                // The popup stays visible after confirm; closing it is up to the listener, and a
                // null listener makes the tap a no-op.
                onClickListener?.invoke("confirm")
            }
        }
    }
}
