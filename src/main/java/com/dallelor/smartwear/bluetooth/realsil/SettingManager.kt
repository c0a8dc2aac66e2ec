/*
 * Polls a Realsil BeePro device for battery data and passes device events to a ManagerListener.
 * addCallback registers a vendor-model callback whose onDeviceInfoChanged sends indicators 8 and
 * 39 to mgrBatteryStatus, and removeCallback unregisters that same object. getBattery starts a
 * Handler chain in which batteryRunnable reads rwsInfo and posts itself again, until
 * removeBatteryRun cancels it.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.content.Context
import android.os.Handler
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.vendor.VendorModelCallback

class SettingManager(context: Context, private val listener: ManagerListener) : RManager(context) {
    /**
     * Handler() binds to the Looper of the thread that builds the manager, so every battery read
     * runs on that thread.
     */
    private val handler: Handler = Handler()
    private var mVendorModelCallback: VendorModelCallback = object : VendorModelCallback() {
        override fun onOperationComplete(opCode: Int, status: Byte) {
            super.onOperationComplete(opCode, status)
        }

        override fun onDeviceInfoChanged(indicator: Int, deviceInfo: DeviceInfo) {
            super.onDeviceInfoChanged(indicator, deviceInfo)
            when (indicator) {
                // Only these two indicator values reach the listener, and any other indicator is
                // ignored.
                8 ,39-> {
                    listener.mgrBatteryStatus(deviceInfo)
                }
            }
        }
    }
    interface ManagerListener {
        fun mgrStatePrepared()
        fun mgrDisConnected()
        fun mgrBatteryStatus(deviceInfo: DeviceInfo)
    }
    private fun loadBattery() {
        // Battery figures reach the listener only through onDeviceInfoChanged, not through the
        // value this read returns.
        mBeeProManager.rwsInfo
    }

    private fun delayLoadBattery() {
        handler.postDelayed(batteryRunnable, 30000)
    }

    /**
     * Each run reads and posts itself again 30 000 ms later, so getBattery at t=0 gives reads at
     * 0.5 s, 30.5 s, 60.5 s and so on.
     */
    private val batteryRunnable = object :Runnable{
        override fun run() {
            loadBattery()
            delayLoadBattery()
        }
    }

    fun getBattery() {
        // First read after 500 ms. A second call replaces the pending run, so one chain runs;
        // removeBatteryRun cancels it.
        handler.removeCallbacks(batteryRunnable)
        handler.postDelayed(batteryRunnable, 500)
    }
    fun removeBatteryRun(){
        handler.removeCallbacks(batteryRunnable)
    }

    override fun addCallback() {
        super.addCallback()
        mBeeProManager.registerVendorModelCallback(mVendorModelCallback)
    }

    override fun removeCallback() {
        super.removeCallback()
        mBeeProManager.unregisterVendorModelCallback(mVendorModelCallback)
    }

    override fun t11DisConnected() {
        listener.mgrDisConnected()
    }

    override fun t11StateDataPrepared() {
        listener.mgrStatePrepared()
    }

    override fun t11Connected() {

    }
}
