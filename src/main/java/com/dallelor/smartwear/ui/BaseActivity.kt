/*
 * Base activity that builds every screen from the shared layout `activity_base`, placing the
 * subclass's layout (the id returned by `addView`) inside its `base_view` frame. It then makes the
 * status bar transparent, stores itself as `context`, and calls `initBar` and `initView` in that
 * order. Any exception along the way is only printed and ends the remaining steps. Helper methods
 * start other activities, and `getResources` pins the configuration to defaults.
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
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import com.dallelor.smartwear.R

/**
 * Description: 所有Activity的父类
 */

abstract class BaseActivity : BluetoothActivity() {
    /**
     * Set only after the layout and status bar steps succeed, so it stays null if either throws;
     * `initBar` and `initView` run after it is set.
     */
    @JvmField protected var context: Context? = null
    protected fun getContext() = context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_base)
            // The child layout is inflated with a null root, so the layout params declared on its
            // XML root are not applied when it is added to the frame.
            findViewById<FrameLayout>(R.id.base_view).addView(layoutInflater.inflate(addView(), null))
            setStatusbarTrance()
            context = this
            initBar()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }



    }

    /**
     * 添加子view
     * @return Int
     */
    protected abstract fun addView(): Int

    override fun onDestroy() {
        super.onDestroy()
    }
    protected abstract fun initBar()

    protected abstract fun initView()


    fun startIntent(cls: Class<*>) {
        try {
            with((Intent())) {
                setClass(this@BaseActivity, cls)
                startActivity(this)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The title travels as extra "titleName" and the integer as "type". The request code is fixed
     * at 99, so callers' `onActivityResult` must recognise 99 for these launches.
     */
    protected fun startIntent(cls: Class<*>, title: String, type: Int) {
        try {
            with((Intent())) {
                setClass(this@BaseActivity, cls)
                putExtra("titleName", title)
                putExtra("type", type)
                startActivityForResult(this, 99)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 重写fontScale不跟随系统变化的问题
     * @return Resources
     */
    override fun getResources(): Resources {
        var res = super.getResources()
        var config = Configuration()
        // `setToDefaults` sets `fontScale` to 1.0, and every other field is reset to its default
        // as well.
        config.setToDefaults()//设置默认
        // This runs on every `getResources` call, so text size ignores the system font scale
        // setting however often the system configuration changes.
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    /**
     * 带id跳转
     * @param cls Class<*>
     * @param requestCode Int
     */
    protected fun startIntentForResult(cls: Class<*>, requestCode: Int) {
        // Same as `startIntent`, but the caller supplies the request code that `onActivityResult`
        // receives.
        try {
            with(Intent()) {
                setClass(this@BaseActivity, cls)
                startActivityForResult(this, requestCode)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Lets content draw under a transparent status bar. Lollipop and later use a layout-fullscreen
     * flag and a transparent bar colour, KitKat uses the translucent-status flag, and older
     * versions do nothing.
     */
    private fun setStatusbarTrance() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window: Window = window
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
                // `statusBarColor` only takes effect when the window draws the system bar
                // backgrounds, so this flag comes before the colour is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat has no `statusBarColor`, so the translucent-status flag is the only
                // option there.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }


}
