/*
 * Error-level logging wrapper; a null message is logged as the text "null".
 */
package com.dallelor.smartwear.utils

import android.util.Log

fun e(tag: String?, msg: String?) {
    Log.e(tag, msg.toString())
}
