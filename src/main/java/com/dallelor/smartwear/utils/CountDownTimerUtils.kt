package com.dallelor.smartwear.utils

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView

/**
 * Shows the seconds left on the "get code" text and disables it; at the end restores its text.
 */
class CountDownTimerUtils(val context: Context, private val textView: TextView, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    private val text = textView.text

    override fun onTick(millisUntilFinished: Long) {
        textView.isEnabled = false
        textView.text = "${millisUntilFinished / 1000}s"
    }

    override fun onFinish() {
        textView.text = text
        textView.isEnabled = true
    }
}
