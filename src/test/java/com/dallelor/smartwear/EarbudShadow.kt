package com.dallelor.smartwear

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dallelor.smartwear.utils.checkDevType
import earbuds.Earbuds
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/** Robolectric's Bluetooth device, with the stand-in earbuds of stubs/earbuds on the other end of each RFCOMM socket. */
@Implements(BluetoothDevice::class)
class EarbudShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java) // a new socket each time, as a reconnect needs
        Earbuds.attach(device.address, checkDevType(device.name), shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        return socket
    }
}

/** Robolectric's socket, but a read on a link the earbud dropped throws, as Android's BluetoothSocket does, instead of returning -1. */
@Implements(BluetoothSocket::class)
class EarbudSocketShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun getInputStream(): InputStream = object : FilterInputStream(super.getInputStream()) {
        override fun read(b: ByteArray, off: Int, len: Int) =
            super.read(b, off, len).also { if (it < 0) throw IOException("bt socket closed, read return: -1") }
    }
}
