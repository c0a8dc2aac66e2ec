/*
 * Base activity that places each subclass screen inside a shared activity_base frame, makes the
 * status bar transparent, and then hands setup to subclass hooks. onCreate sets the base layout,
 * inflates the subclass layout into base_view, applies the status bar settings and assigns
 * context, and only then calls initBar and initView, so those hooks can use findViewById and
 * getContext. All of these steps share one try block: an exception prints a stack trace and skips
 * the remaining steps. Helper methods launch other activities, and getResources resets the
 * configuration to defaults on every call.
 */
package com.dallelor.smartwear.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.SupportDocBean

abstract class NoBluetoothBaseActivity() : AppCompatActivity() {
    /**
     * Stays null until onCreate assigns it, and getContext returns this field.
     */
    @JvmField protected var context: Context? = null
    protected fun getContext() = context
    protected abstract fun addView(): Int
    protected abstract fun initBar()
    protected abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_base)
            // With a null root, the layout params on the subclass layout's root are dropped, so
            // the FrameLayout's defaults apply.
            findViewById<FrameLayout>(R.id.base_view).addView(
                layoutInflater.inflate(
                    addView(), null
                )
            )
            setStatusbarTrance()
            context = this
            initBar()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    protected fun startIntent(cls: Class<*>) {
        try {
            val intent = Intent()
            intent.setClass(this@NoBluetoothBaseActivity, cls)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the extras titleName, type and bean, where bean may be null, and always uses request
     * code 99, so results reach onActivityResult with 99.
     */
    protected fun startIntent(
        cls: Class<*>,
        title: String,
        type: Int,
        bean: SupportDocBean?
    ) {
        try {
            val intent = Intent()
            intent.setClass(this@NoBluetoothBaseActivity, cls)
            intent.putExtra("titleName", title)
            intent.putExtra("type", type)
            intent.putExtra("bean", bean)
            startActivityForResult(intent, 99)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call applies a default Configuration, so for example the system font scale is reset to
     * 1 and text is not enlarged by it.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    /**
     * The caller chooses the request code, unlike the fixed 99 used in the extras variant.
     */
    protected fun startIntentForResult(cls: Class<*>, requestCode: Int) {
        try {
            val intent = Intent()
            intent.setClass(this@NoBluetoothBaseActivity, cls)
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置状态栏为沉浸式状态栏
     */
    private fun setStatusbarTrance() {
        try {
            // On API 21 and above, the activity drops the translucent flag and draws its own
            // transparent status bar background, and the layout flags let content extend under the
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API21
                val window = window //设置透明活动栏和状态栏
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API23
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) //设置全屏状态下
                }
                // write transparent color to status background.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API19
                val window = window
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
