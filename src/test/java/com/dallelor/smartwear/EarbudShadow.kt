package com.dallelor.smartwear

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dallelor.smartwear.utils.checkDevType
import earbuds.Earbuds
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

/** Robolectric's Bluetooth device, with the stand-in earbuds of stubs/earbuds on the other end of each RFCOMM socket. */
@Implements(BluetoothDevice::class)
class EarbudShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // a new socket each time (Robolectric keeps one, which stays closed after the app closes it)
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val socket = super.createRfcommSocketToServiceRecord(uuid)
        Earbuds.attach(device.address, checkDevType(device.name), shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        return socket
    }
}
