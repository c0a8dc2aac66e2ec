/*
 * Shows toasts through one shared reference, cancelling the previous toast before each new one so
 * only the latest stays visible. It also makes a window's status bar transparent, with the content
 * laid out beneath it.
 */
package com.dallelor.smartwear.utils

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

/**
 * Holds the last shown toast so the next call can cancel it, and it is not cleared after showing.
 */
private var toast: Toast? = null

fun showToastShort(context: Context?, content: String?) {
    toast?.cancel()
    toast = Toast.makeText(context, content, Toast.LENGTH_SHORT)
    toast?.show()
}
@JvmName("showToastShortOf") fun Context?.showToastShort(content: String?) = showToastShort(this, content)

fun showToastLong(context: Context?, content: String?) {
    toast?.cancel()
    toast = Toast.makeText(context, content, Toast.LENGTH_LONG)
    toast?.show()
}
@JvmName("showToastLongOf") fun Context?.showToastLong(content: String?) = showToastLong(this, content)

fun setStatusbarTrance(window: Window, fontColorBlack: Boolean) {
    try {
        // From Lollipop the status bar is coloured transparent, which needs
        // FLAG_TRANSLUCENT_STATUS cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
        // statusBarColor has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.run {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Light status bar icons exist only from M, so below M the icons keep their
                    // default colour whatever fontColorBlack says.
                    if (fontColorBlack) {
                        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the content draw
                        // behind the status bar.
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                } else {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
@JvmName("setStatusbarTranceOf") fun Window.setStatusbarTrance(fontColorBlack: Boolean) = setStatusbarTrance(this, fontColorBlack)
