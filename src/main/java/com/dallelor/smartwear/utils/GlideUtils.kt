/*
 * Picks a drawable resource from the device type and shows it, either loaded into an ImageView
 * through Glide or set above the text of a TextView as a left or right earbud image. Both
 * functions print and swallow any exception, so a failed load or a missing drawable never reaches
 * the caller.
 */
package com.dallelor.smartwear.utils

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.DevType

fun showLogoImg(context: Context, imgV: ImageView, devType: Int) {
    // Starts from the connect logo, and any type that no branch of the when matches keeps it.
    var logoImg = R.mipmap.logo_connect
    // Device type 5 keeps the default connect logo
    when (devType) {
        DevType.t10m, DevType.t10p -> {
            // The shared branch only swaps the logo for t10m, so t10p leaves the starting value in
            // place.
            if (devType != DevType.t10p) logoImg = R.mipmap.t10m_logo
        }
        DevType.t6p -> logoImg = R.mipmap.t6p_logo
        DevType.t6cp -> logoImg = R.mipmap.t6cp_logo
        DevType.t25 -> logoImg = R.mipmap.t25_logo
        DevType.t11c, DevType.t11 -> logoImg = R.mipmap.t11_t11c_logo
        DevType.t11pro -> logoImg = R.mipmap.t11p_logo
        DevType.t12 -> logoImg = R.mipmap.t12_logo
    }
    try {
        // DiskCacheStrategy.NONE keeps Glide from writing this resource to its disk cache, so each
        // call decodes the resource id again.
        Glide.with(context).load(logoImg).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(imgV)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun showLogoImg(context: Context, txtV: TextView, devType: Int, isLeft: Boolean) {
    // Device types 2 and 5 use the T10M earbud images
    val logoImg = if (devType == DevType.t10m || devType == DevType.t10p) {
        if (isLeft) R.mipmap.t10m_left else R.mipmap.t10m_right
    } else {
        if (isLeft) R.mipmap.headset_left else R.mipmap.headset_right
    }
    try {
        // The drawable goes in the top slot, above the text, sized to its intrinsic bounds, while
        // the start, end and bottom slots are cleared to null.
        txtV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, ContextCompat.getDrawable(context, logoImg), null, null)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
