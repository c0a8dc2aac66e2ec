/*
 * Pairs a platform BluetoothDevice with a mutable flag for whether it is connected.
 */
package com.dallelor.smartwear.bean

import android.bluetooth.BluetoothDevice

data class BluetoothConnBean(
    val device: BluetoothDevice,
    var isConn: Boolean,
)
