package com.dallelor.smartwear.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class KeyBoardUtil private constructor(private val activity: Activity) {
    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    fun hide() {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        fun getInstance(activity: Activity) = KeyBoardUtil(activity)
    }
}
