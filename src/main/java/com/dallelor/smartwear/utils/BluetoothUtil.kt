/*
 * Keeps a device model code in a DataStore preferences file. setDevType maps a Bluetooth name to a
 * code through checkDevType and writes it. getDevType exposes the stored code as a Flow that emits
 * again after each write. bluetoothIsConnected asks a BluetoothDevice through reflection whether
 * it is connected.
 */
package com.dallelor.smartwear.utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.dallelor.smartwear.bluetooth.DevType
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level, so every caller shares the same DataStore instance for this file.
 */
val Context.dataStore by preferencesDataStore(name = "deviceType")

private val DEV_TYPE_KEY = intPreferencesKey("type")

// Device type stored in the data store, 0x99 when none was saved
fun getDevType(context: Context): Flow<Int> = context.dataStore.data.map { it[DEV_TYPE_KEY] ?: DevType.unknown }
/**
 * JvmName stops this extension clashing on the JVM with getDevType(Context), which compiles to the
 * same signature.
 */
@JvmName("getDevTypeOf") fun Context.getDevType() = getDevType(this)
/**
 * Suspends until the edit is written.
 */
suspend fun setDevType(context: Context, name : String?) {
    val type = checkDevType(name)
    context.dataStore.edit {
        it[DEV_TYPE_KEY] = type
    }
}

fun bluetoothIsConnected(bt : BluetoothDevice):Boolean {
    // isConnected is looked up by name at run time. If the lookup or the call fails, the
    // reflection exception reaches the caller.
    val method = BluetoothDevice::class.java.getDeclaredMethod("isConnected");
    method.setAccessible(true);
    return method.invoke(bt) as Boolean
}

/**
 * The first matching branch wins, so a name that holds a longer model string is tested before the
 * shorter strings it contains. A name that matches nothing maps to unknown, the same as null.
 */
fun checkDevType(name : String?) :Int{
    return when {
        name == null -> {
            DevType.unknown
        }
        name.contains("PaMu Z1 Pro",true) -> {
            DevType.t11pro
        }
        // These are exact-name matches, tested before the broader branch below, whose substrings
        // these names also contain.
        name.equals("T11 plus",true) || name.equals("PaMu Quiet 2 +",true) -> {
            DevType.t11p
        }
        name.contains("T11C",true) || name.contains("PaMu Comfort 1",true) || name.contains("PaMu Z1 Lite",true) -> {
            DevType.t11c
        }
        name.contains("T11",true) || name.contains("PaMu Quiet 2",true) || name.contains("PaMu Z1",true) -> {
            DevType.t11
        }
        name.contains("PaMu Quiet Pro",true) -> {
            DevType.t10p
        }
        name.contains("PaMu Quiet Mini",true) || name.contains("T10M",true) -> {
            DevType.t10m
        }
        // Unlike the other branches, this match is case-sensitive.
        name.contains("PaMu Quiet") -> {
            DevType.t10
        }
        name.contains("T6P",true) || name.contains("Dallelor M1",true) || name.contains("PaMu Slide+",true) -> {
            DevType.t6p
        }
        name.contains("T6CP",true) ||name.contains("Dallelor M1 Mini",true) || name.contains("PaMu Slide Mini+",true) -> {
            DevType.t6cp
        }
        name.contains("PaMu Nano Pro",true) -> {
            DevType.t7p
        }
        name.contains("Pamu Slide 2",true) ->{
            DevType.t12
        }
        name.contains("Pamu scroll panda",true) ->{
            DevType.t25
        }
        else -> DevType.unknown
    }
}
/**
 * JvmName avoids a JVM signature clash with checkDevType(String?).
 */
@JvmName("checkDevTypeOf") fun String?.checkDevType() = checkDevType(this)
