/*
 * Sets and reads the listening-mode cycle on Realsil earbuds. setPosition stores ancIndex, which
 * decides the byte that setListeningMode sends. When the device reports indicator 41, the whole
 * DeviceInfo goes to rListeningMode. On failure, whether from an immediate result code or from
 * operation 36 with a nonzero status, the mode is read back through getListeningMode so the
 * listener can resync.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.content.Context
import com.realsil.sdk.bbpro.core.BeeError
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.vendor.VendorModelCallback

class ListeningModeManager(
    context: Context,
    private val listener: ManagerListener
)
    : RManager(context) {

    @Retention(AnnotationRetention.SOURCE)
    annotation class LMC {
        companion object {

            const val GET_LISTENING_MODE = 1
            const val SET_LISTENING_MODE = 2

        }
    }

    interface ManagerListener {
        fun rConnected()
        fun rDisConnected()
        fun rListeningMode(deviceInfo: DeviceInfo)
        fun rStateDataPrepared()
    }

    /**
     * Only zero versus nonzero matters here; it is set through setPosition.
     */
    private var ancIndex = 0

    private var mVendorModelCallback: VendorModelCallback = object : VendorModelCallback() {

        override fun onOperationComplete(operation: Int, status: Byte) {
            super.onOperationComplete(operation, status)
            // 36 操作失败时重新获取监听模式
            if (operation == 36 && status.toInt() != 0) {
                operation(LMC.GET_LISTENING_MODE)
            }
        }

        override fun onDeviceInfoChanged(indicator: Int, deviceInfo: DeviceInfo) {
            super.onDeviceInfoChanged(indicator, deviceInfo)
            when (indicator) {
                // Only indicator 41 reaches the listener; exceptions thrown by the listener are
                // caught.
                41 -> {
                    try {
                        listener.rListeningMode(deviceInfo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun addCallback() {
        super.addCallback()
        mBeeProManager.registerVendorModelCallback(mVendorModelCallback)
    }

    override fun removeCallback() {
        super.removeCallback()
        mBeeProManager.unregisterVendorModelCallback(mVendorModelCallback)
    }

    fun setPosition(pos: Int) {
        ancIndex = pos
    }

    override fun t11Connected() {
        listener.rConnected()
    }

    override fun t11DisConnected() {
        listener.rDisConnected()
    }

    override fun t11StateDataPrepared() {
        listener.rStateDataPrepared()
    }

    fun operation(type: Int) {
        when (type) {
            LMC.GET_LISTENING_MODE -> getListeningMode()
            LMC.SET_LISTENING_MODE -> setListeningMode()
        }
    }

    private fun getListeningMode() {
        try {
            // The getter is called only to send the query, and its value is discarded.
            mBeeProManager.vendorClient.listeningModeCycle
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeningMode() {
        try {
            // For example, setPosition(3) sends 1 and setPosition(0) sends 2.
            val enable: Byte = if (ancIndex != 0) 1 else 2
            val result: BeeError = mBeeProManager.vendorClient.setListeningModeCycle(enable)
            // An immediate rejection re-reads the mode, just as a failed operation 36 does.
            if (result.code != 0) {
                operation(LMC.GET_LISTENING_MODE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
