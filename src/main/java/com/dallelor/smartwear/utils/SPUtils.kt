/*
 * Reads and writes single values in the app's private share_data file; put and get branch on
 * runtime type in the same order, so read a value back with a default of the type it was stored
 * as.
 */
package com.dallelor.smartwear.utils

import android.content.Context

/**
 * Key-value store on one SharedPreferences file; the type of the default (or of the value) picks
 * the getter (or putter).
 */
object SPUtils {
    private const val FILE_NAME = "share_data"

    /**
     * A null context throws here, so every call needs one.
     */
    private fun sp(context: Context?) = context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun put(context: Context?, key: String, value: Any) {
        val editor = sp(context).edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    operator fun get(context: Context?, key: String, default: Any): Any? {
        val sp = sp(context)
        // Any other type goes through toString, so a Double stored as 1.5 comes back as the String
        // "1.5".
        return when (default) {
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Float -> sp.getFloat(key, default)
            is Long -> sp.getLong(key, default)
            else -> sp.getString(key, default.toString())
        }
    }

    fun remove(context: Context?, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
