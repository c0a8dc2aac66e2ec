/*
 * Reads and writes the earbuds' button-to-action mappings through the Realsil vendor client.
 * Construction asks for the key map. When the device reports its settings, getMmiList builds beans
 * from mBeeProManager.deviceInfo and hands them to mgrGetMmiList. setKeyMmiMap sends one four-byte
 * mapping, and its outcome reaches mgrSetMmi either at once on a rejected call or later through
 * opcode 20. The callback must be attached via addCallback before any reports arrive.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.content.Context
import com.dallelor.smartwear.bean.RealsilKeySetBean
import com.realsil.sdk.bbpro.model.KeyMmiSettings
import com.realsil.sdk.bbpro.vendor.VendorModelCallback
import com.realsil.sdk.bbpro.vendor.VendorModelClient

class KeySettingManager(
    val context: Context,
    private val listener: ManagerListener
) : RManager(context) {
    /**
     * Captured once at construction. If it is null, every request below is skipped.
     */
    private var mVendorModelClient: VendorModelClient? = mBeeProManager.vendorClient

    @Retention(AnnotationRetention.SOURCE)
    annotation class Key {   // KEY 按键设置
        companion object {
            const val GET_KEY_MMI_MAP = 0
        }
    }

    interface ManagerListener {
        fun mgrDisConnected()
        fun mgrGetMmiList(list: List<RealsilKeySetBean>)
        fun mgrSetMmi(isSuccess: Boolean)
        fun mgrStatePrepared()
    }

    private var mVendorModelCallback: VendorModelCallback = object : VendorModelCallback() {

        override fun onOperationComplete(opcode: Int, status: Byte) {
            super.onOperationComplete(opcode, status)
            // 20: 设置按键映射的结果
            if (opcode == 20) {
                if (status.toInt() == 0) {
                    listener.mgrSetMmi(true)
                } else {
                    listener.mgrSetMmi(false)
                }
            }

        }

        // The reported list is not used; the beans are rebuilt from deviceInfo.
        override fun onKeyMapSettingsReported(mmis: List<KeyMmiSettings>?) {
            super.onKeyMapSettingsReported(mmis)
            listener.mgrGetMmiList(getMmiList())
        }

    }

    init {
        // Runs as soon as the object is built; nothing here waits for the reply.
        operation(Key.GET_KEY_MMI_MAP)
    }

    fun operation(index: Int) {
        when (index) {
            Key.GET_KEY_MMI_MAP -> getKeyMmiMap()
        }
    }

    fun setKeyMmiMap(bean: RealsilKeySetBean) {
        // Byte order sent to the device: bud, scenario, clickType, mmi.
        val mmi = byteArrayOf(bean.bud, bean.scenario, bean.clickType, bean.mmi)
        val result = mVendorModelClient?.setKeyMmiMap(mmi)
        // A null client gives a null code, which is not 0, so failure is reported too. Success is
        // reported only later, through opcode 20.
        if (result?.code != 0) listener.mgrSetMmi(false)
    }

    private fun getKeyMmiMap() {
        // The getter is called only to trigger the request, and its value is discarded.
        mVendorModelClient?.keyMmiMap
    }

    /**
     * Only click types 2 and 4 are kept. For settings with click types 1, 2 and 4, two beans are
     * returned.
     */
    private fun getMmiList(): List<RealsilKeySetBean> {
        val list: ArrayList<RealsilKeySetBean> = ArrayList()
        val lists = mBeeProManager.deviceInfo.keyMmiSettings
        for (setting in lists) {
            if (setting.clickType.toInt() == 2 ||
                setting.clickType.toInt() == 4) { // 只处理 clickType 为 2 和 4 的按键，其他忽略
                val mmi = RealsilKeySetBean(
                    setting.bud, setting.scenario, setting.clickType, setting.mmiIndex
                )
                list.add(mmi)
            }
        }
        return list
    }

    override fun addCallback() {
        super.addCallback()
        mBeeProManager.registerVendorModelCallback(mVendorModelCallback)
    }

    override fun removeCallback() {
        super.removeCallback()
        mBeeProManager.unregisterVendorModelCallback(mVendorModelCallback)
    }

    /**
     * Connection is not forwarded to this listener.
     */
    override fun t11Connected() {
    }

    override fun t11DisConnected() {
        listener.mgrDisConnected()
    }

    override fun t11StateDataPrepared() {
        listener.mgrStatePrepared()
    }
}
