/*
 * Switches the earbuds' noise modes (ANC, APT, off) through the Realsil vendor client and reports
 * mode changes and failures to a ManagerListener. operation maps each Conn constant to one
 * command. Most commands first check mBeeProManager.deviceInfo and send nothing if the device is
 * already in the requested state. The vendor callback is attached in addCallback and detached in
 * removeCallback. That callback shares currentNum, ancIndex and isEnableApt with the commands, so
 * state reported by the device decides what later commands send.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.annotation.SuppressLint
import android.content.Context
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.vendor.VendorModelCallback

class ConnManager(context: Context, private val listener: ManagerListener) :
    RManager(context) {

    @Retention(AnnotationRetention.SOURCE)
    annotation class Conn {
        companion object {
            const val REFRESH_VIEW = 2
            const val SET_ANC_ON = 1
            const val ENABLE_APT = 3
            const val DISABLE = 4       //统一 disable apt anc
            const val T11_OPEN_ANC = 7   //default anc
            const val QUERY_LISTENER_MODE = 5
            const val ALL_OFF = 6   //  定制 apt anc全关
        }
    }

    interface ManagerListener {
        fun rConnected()
        fun rDisConnected()
        fun rFailed()
        fun rRefreshView(deviceInfo: DeviceInfo?)
        fun rStateDataPrepared()
    }

    /**
     * Last mode pushed to the listener from indicators 25 and 17: 0 for APT, 1 for ANC and 2 for
     * the step after ANC. It starts at -1, so the first report always refreshes. Example:
     * indicator 17 with ANC on moves -1 to 1 and refreshes. A later 17 with ANC still on skips to
     * the else branch and moves to 2 only if listeningModeCycle is 1.
     */
    private var currentNum = -1
    /**
     * Active ANC group index, taken from indicator 16. It stays 0 until that indicator arrives,
     * and enableANC uses it.
     */
    private var ancIndex = 0
    /**
     * Set by enableAPT and cleared by the next indicator 25 or 17. While it is set, indicator 17
     * cannot move currentNum to 2.
     */
    private var isEnableApt = false
    @SuppressLint("SwitchIntDef")
    private var mVendorModelCallback: VendorModelCallback = object : VendorModelCallback() {

        // rFailed fires only for operations 14, 29 and 33 and only when status is nonzero. Success
        // and all other codes are ignored.
        override fun onOperationComplete(operation: Int, status: Byte) {
            super.onOperationComplete(operation, status)
            when (operation) {
                14, 29, 33 -> {
                    // 操作失败时通知
                    if (status.toInt() != 0) {
                        listener.rFailed()
                    }
                }
            }

        }

        override fun onDeviceInfoChanged(indicator: Int, deviceInfo: DeviceInfo) {
            super.onDeviceInfoChanged(indicator, deviceInfo)
            when (indicator) {
                // These indicators always refresh, with no currentNum check. Exceptions thrown by
                // the listener are caught and printed.
                40, 48 -> {
                    try {
                        listener.rRefreshView(deviceInfo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                25 -> {
                    try {
                        // Refreshes only on the change into APT, so repeated reports do not
                        // refresh the view again.
                        if (deviceInfo.isAptEnabled && currentNum != 0) {
                            currentNum = 0
                            listener.rRefreshView(deviceInfo)
                        }
                        // Cleared whether or not a refresh happened.
                        isEnableApt = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                17 -> {
                    try {
                        if (deviceInfo.isAncEnabled && currentNum != 1) {
                            currentNum = 1
                            listener.rRefreshView(deviceInfo)
                        } else if (currentNum != 2 && !isEnableApt) {
                            if (currentNum == 1 && deviceInfo.listeningModeCycle == 1) {
                                currentNum = 2
                                listener.rRefreshView(deviceInfo)
                            }
                        }
                        isEnableApt = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                16 -> try {
                    ancIndex = deviceInfo.ancGroup.activeGroupIndex
                } catch (e: Exception) {
                    e.printStackTrace()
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
            Conn.REFRESH_VIEW -> getDeviceInfo()
            Conn.QUERY_LISTENER_MODE -> queryListeningModeInfo()
            Conn.SET_ANC_ON -> enableANC()
            Conn.ENABLE_APT -> enableAPT()
            Conn.DISABLE -> disableAPTOrANC()
            Conn.T11_OPEN_ANC -> openANC()
            Conn.ALL_OFF -> allOFF()
        }
    }

    private fun queryListeningModeInfo() {
        mBeeProManager.vendorClient.queryListeningModeInfo()
    }

    /**
     * Does nothing if ANC is already on; otherwise it enables the group last reported by indicator
     * 16.
     */
    private fun enableANC() {
        try {
            val deviceInfo = mBeeProManager.deviceInfo
            if (deviceInfo.isAncEnabled) {
                return
            }
            mBeeProManager.vendorClient.enableAnc(ancIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun enableAPT() {
        try {
            val deviceInfo = mBeeProManager.deviceInfo
            if (deviceInfo.isAptEnabled) {
                return
            }
            // Set before the request so the indicator 17 that follows cannot move currentNum to 2.
            isEnableApt = true
            mBeeProManager.vendorClient.setListeningMode(3.toByte())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * APT takes precedence. If both flags are set, only setListeningMode(0) is sent and disableAnc
     * is not called.
     */
    private fun disableAPTOrANC() {
        try {
            val deviceInfo = mBeeProManager.deviceInfo
            if (deviceInfo.isAptEnabled) {
                mBeeProManager.vendorClient.setListeningMode(0.toByte())
            } else if (deviceInfo.isAncEnabled) {
                mBeeProManager.vendorClient.disableAnc()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One setListeningMode(0) covers either mode. Nothing is sent when both are already off.
     */
    private fun allOFF() {
        try {
            val deviceInfo = mBeeProManager.deviceInfo
            if (deviceInfo.isAptEnabled || deviceInfo.isAncEnabled) {
                mBeeProManager.vendorClient.setListeningMode(0.toByte())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //默认打开anc
    private fun openANC() {
        try {
            // Unlike enableANC, this ignores ancIndex.
            val deviceInfo = mBeeProManager.deviceInfo
            if (deviceInfo.isAncEnabled) {
                return
            }
            // 默认打开第 0 组 ANC
            mBeeProManager.vendorClient.enableAnc(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getDeviceInfo() {
        // Passes the cached deviceInfo straight on; nothing is requested from the device.
        listener.rRefreshView(mBeeProManager.deviceInfo)
    }
}
