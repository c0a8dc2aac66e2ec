/*
 * Reads the first locale of the context's resource configuration and tests its language, country
 * or script by suffix. From Android N it uses the locales list, and before N the single locale
 * field. The extension functions only forward to the plain functions.
 */
package com.dallelor.smartwear.utils

import android.content.Context
import android.os.Build

fun isZh(context: Context): Boolean {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
    val language = locale.language
    return language.endsWith("zh")
}
@JvmName("isZhOf") fun Context.isZh() = isZh(this)

fun isZhCN(context: Context): Boolean {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
    val country = locale.country
    return country.endsWith("CN")
}

/**
 * The test depends on the API level: from N only a country ending in TW counts, and below N only a
 * script ending in Hant. So zh-Hant-HK is true only before N, and zh-Hans-TW is true only from N.
 */
fun isHant(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val locale = context.resources.configuration.locales[0]
        val script = locale.script
        val country = locale.country
        country.endsWith("TW")
    }else {
        val locale = context.resources.configuration.locale
        val script = locale.script
        script.endsWith("Hant")
    }
}
@JvmName("isHantOf") fun Context.isHant() = isHant(this)

fun language(context: Context): String {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
    return locale.language
}
@JvmName("languageOf") fun Context.language() = language(this)
