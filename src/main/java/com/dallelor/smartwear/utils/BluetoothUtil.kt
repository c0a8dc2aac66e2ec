package com.dallelor.smartwear.utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate is top-level so one DataStore instance exists per process for this file name.
 */
val Context.dataStore by preferencesDataStore(name = "deviceType")

private val DEV_TYPE_KEY = intPreferencesKey("type")

// Device type stored in the data store, 0x99 when none was saved
fun getDevType(context: Context): Flow<Int> = context.dataStore.data.map { it[DEV_TYPE_KEY] ?: 0x99 }
@JvmName("getDevTypeOf") fun Context.getDevType() = getDevType(this)
suspend fun setDevType(context: Context, name : String?) {
    val type = checkDevType(name)
    context.dataStore.edit {
        it[DEV_TYPE_KEY] = type
    }
}

fun bluetoothIsConnected(bt : BluetoothDevice):Boolean {
    // Calls a non-public method by reflection; getDeclaredMethod throws if the platform lacks it.
    val method = BluetoothDevice::class.java.getDeclaredMethod("isConnected");
    method.setAccessible(true);
    return method.invoke(bt) as Boolean
}

/**
 * Order matters: longer names are tested before names they contain. For example, "PaMu Z1 Pro" is
 * tested before "PaMu Z1", "T11C" before "T11", and the exact "T11 plus" before "T11". Null and
 * unmatched names give 153, the same as the 0x99 default.
 */
fun checkDevType(name : String?) :Int{
    return when {
        name == null -> {
            153
        }
        name.contains("PaMu Z1 Pro",true) -> {
            7
        }
        name.equals("T11 plus",true) || name.equals("PaMu Quiet 2 +",true) -> {
            6
        }
        name.contains("T11C",true) || name.contains("PaMu Comfort 1",true) || name.contains("PaMu Z1 Lite",true) -> {
            3
        }
        name.contains("T11",true) || name.contains("PaMu Quiet 2",true) || name.contains("PaMu Z1",true) -> {
            4
        }
        name.contains("PaMu Quiet Pro",true) -> {
            5
        }
        name.contains("PaMu Quiet Mini",true) || name.contains("T10M",true) -> {
            2
        }
        name.contains("PaMu Quiet") -> {
            1
        }
        name.contains("T6P",true) || name.contains("Dallelor M1",true) || name.contains("PaMu Slide+",true) -> {
            8
        }
        name.contains("T6CP",true) ||name.contains("Dallelor M1 Mini",true) || name.contains("PaMu Slide Mini+",true) -> {
            9
        }
        name.contains("PaMu Nano Pro",true) -> {
            10
        }
        name.contains("Pamu Slide 2",true) ->{
            11
        }
        name.contains("Pamu scroll panda",true) ->{
            12
        }
        else -> 153
    }
}
@JvmName("checkDevTypeOf") fun String?.checkDevType() = checkDevType(this)
