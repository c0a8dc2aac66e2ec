package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter

/**
 * Base of the Bluetooth screens: asks for the manifest's permissions (PermissionsActivity) and holds
 * the phone's Bluetooth adapter, null on hardware without Bluetooth.
 */
abstract class BluetoothActivity : PermissionsActivity() {
    var mBtAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
}
