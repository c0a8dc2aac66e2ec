/*
 * Wraps one shared Gson instance for converting objects to and from JSON, including maps with
 * string keys.
 */
package com.dallelor.smartwear.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val gson = Gson()

fun getGson() = gson

fun toJson(src: Any): String {
    return gson.toJson(src)
}
@JvmName("toJsonOf") fun Any.toJson() = toJson(this)

fun <T> fromJson(json: String?, tClass: Class<T>?): T {
    return gson.fromJson(json, tClass)
}

/**
 * Reified T lets the TypeToken keep the value type at run time, so values come back as T.
 */
inline fun <reified T> gsonToMaps(gsonString: String?): Map<String, T> {
    val type = object : TypeToken<Map<String?, T>?>() {}.type
    return getGson().fromJson(gsonString, type)
}
