/*
 * Serializable Bluetooth device record with address, two names, transport code and connected flag.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable

data class BluetoothBean(
    var address: String,
    var name: String,
    var equipmentName: String,
    var transport: Int,
    var isConnect: Boolean
):Serializable
