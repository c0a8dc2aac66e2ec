/*
 * Screen-size helpers: dip2px rounds to nearest, so 10dp at density 2.75 gives 28 pixels.
 */
package com.dallelor.smartwear.utils

import android.content.Context

object DPUtil {
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun dip2px(context: Context?, dpValue: Float): Int = (dpValue * context!!.resources.displayMetrics.density + 0.5f).toInt()
}
