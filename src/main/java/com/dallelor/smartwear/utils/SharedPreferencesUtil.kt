/*
 * Persists small app settings in private SharedPreferences: a map of Bluetooth devices stored as
 * one Gson JSON string, a t10m flag and an update flag. The savers write the map under the same
 * file and key that the loaders read back, and the Context and SharedPreferences overloads do the
 * same work. Writes use apply, so they return before the data reaches disk.
 */
package com.dallelor.smartwear.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.dallelor.smartwear.bean.BluetoothBean
import java.util.LinkedHashMap

fun saveDeviceMap(context: Context, map: Map<String, BluetoothBean>?) {
    try {
        val sp = context.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
        val editor = sp.edit()
        // A null map skips the put, so the JSON stored earlier is kept and apply commits an empty
        // edit.
        if (map != null) editor.putString("Device Bluetooth", toJson(map))
        editor.apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
@JvmName("saveDeviceMapOf") fun Context.saveDeviceMap(map: Map<String, BluetoothBean>?) = saveDeviceMap(this, map)

fun saveDeviceMap(sp: SharedPreferences, map: Map<String, BluetoothBean>?) {
    try {
        val editor = sp.edit()
        if (map != null) editor.putString("Device Bluetooth", toJson(map))
        editor.apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun getDeviceMap(sharedPref: SharedPreferences): MutableMap<String, BluetoothBean>? {
    try {
        val devString = sharedPref.getString("Device Bluetooth", "")
        // Missing or empty JSON yields a new empty LinkedHashMap, so callers get null only when
        // reading or parsing throws.
        var map: MutableMap<String, BluetoothBean> = LinkedHashMap()
        if (!devString.isNullOrEmpty()) {
            // The anonymous TypeToken subclass keeps the key and value types at run time, so Gson
            // builds BluetoothBean values instead of generic maps.
            val type = object : TypeToken<MutableMap<String, BluetoothBean>>() {}.type
            map = getGson().fromJson(devString, type)
        }
        return map
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
@JvmName("getDeviceMapOf") fun SharedPreferences.getDeviceMap() = getDeviceMap(this)

fun getDeviceMap(context: Context): MutableMap<String, BluetoothBean>? {
    try {
        // Uses the same file name and key as saveDeviceMap, so changing one without the other
        // loses the stored devices.
        val sharedPref = context.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
        val devString = sharedPref.getString("Device Bluetooth", "")
        var map: MutableMap<String, BluetoothBean> = LinkedHashMap()
        if (!devString.isNullOrEmpty()) {
            val type = object : TypeToken<MutableMap<String, BluetoothBean>>() {}.type
            map = getGson().fromJson(devString, type)
        }
        return map
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
@JvmName("getDeviceMapOf") fun Context.getDeviceMap() = getDeviceMap(this)

const val IST10M = "isT10M"

const val IST10M_KEY = "t10Key"

/**
 * The flag lives in its own preferences file named by IST10M, and getIsOrNotT10M returns false
 * until this has been called.
 */
fun saveIsOrNotT10M(context: Context, isT10m: Boolean) {
    val sp = context.getSharedPreferences(IST10M, Context.MODE_PRIVATE)
    val editor = sp.edit()
    editor.putBoolean(IST10M_KEY, isT10m)
    editor.apply()
}

fun getIsOrNotT10M(context: Context): Boolean {
    val sp = context.getSharedPreferences(IST10M, Context.MODE_PRIVATE)
    return sp.getBoolean(IST10M_KEY, false)
}

fun setIsUpdate(context: Context, isUpdate: Boolean) {
    val sp = context.getSharedPreferences("IS_UPDATE", Context.MODE_PRIVATE)
    val editor = sp.edit()
    editor.putBoolean("isUpdate", isUpdate)
    editor.apply()
}
@JvmName("setIsUpdateOf") fun Context.setIsUpdate(isUpdate: Boolean) = setIsUpdate(this, isUpdate)

/**
 * Returns false when nothing has been saved yet.
 */
fun getIsUpdate(context: Context): Boolean {
    val sp = context.getSharedPreferences("IS_UPDATE", Context.MODE_PRIVATE)
    return sp.getBoolean("isUpdate", false)
}
