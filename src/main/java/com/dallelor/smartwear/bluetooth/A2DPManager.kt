/*
 * Holds an A2DP profile proxy and uses it to connect or disconnect the one remote device given by
 * address. The constructor asks the default adapter for the proxy, which arrives later through the
 * listener callback, so connect and disconnect return without effect until onServiceConnected has
 * stored it. Both actions look up connect or disconnect by reflection on the proxy and invoke it
 * with the device built from the address. closeProfileProxy hands the proxy back and clears it,
 * after which the instance stays inert.
 */
package com.dallelor.smartwear.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.dallelor.smartwear.utils.e
import java.lang.reflect.InvocationTargetException

/**
 * a2dp管理类
 * 用于手动连接和断开连接
 */
class A2DPManager(private val mcontext: Context,private val blueAddress: String) {
    private var mBtAdapter = BluetoothAdapter.getDefaultAdapter()
    private var mBtA2dp: BluetoothA2dp? = null//蓝牙A2DP
    init {
        getBluetoothA2DP()
    }

    //获取代理profile
    private fun getBluetoothA2DP() {
        // This runs only from init, so if the adapter is missing or switched off when the object
        // is built, no proxy is ever requested and both actions stay no-ops for this instance.
        if(mBtAdapter == null || !mBtAdapter!!.isEnabled)return
        if (mBtA2dp != null) return

        mBtAdapter?.getProfileProxy(mcontext, object : BluetoothProfile.ServiceListener{
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBtA2dp = proxy as BluetoothA2dp
                    //这里要注意了，要获取所有已经连接的设备，而不是某个设备
                    val connectList = mBtA2dp?.connectedDevices//通过A2DP获取已连接的设备
                    e("ProfileProxy", "连接成功" + connectList?.size)
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.A2DP) {
                    mBtA2dp = null
                    e("ProfileProxy", "断开连接")
                }
            }
        }, BluetoothProfile.A2DP)

    }

    //连接A2DP,此处最为关键，需要利用反射技术
    fun A2DP_connect() {
        if (mBtA2dp == null) {
            return
        }
        if (mBtAdapter?.getRemoteDevice(blueAddress) == null) return
        try {
            mBtA2dp?.let { a2dp ->
                val method = a2dp.javaClass.getDeclaredMethod("connect", BluetoothDevice::class.java)
                method.isAccessible = true
                mBtAdapter?.let { adapter -> method.invoke(mBtA2dp, adapter.getRemoteDevice(blueAddress)) }
            }
        } catch (e: NoSuchMethodException) {
            e("A2DP", "connect exception:$e")
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e("A2DP", "connect exception:$e")
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e("A2DP", "connect exception:$e")
            e.printStackTrace()
        }
    }

    //断开A2DP
    fun A2DP_disconnect() {
        if (mBtA2dp == null) {
            return
        }
        if (mBtAdapter?.getRemoteDevice(blueAddress) == null) return
        try {
            mBtA2dp?.let { a2dp ->
                val method = a2dp.javaClass.getDeclaredMethod("disconnect", BluetoothDevice::class.java)
                method.isAccessible = true
                mBtAdapter?.let { adapter -> method.invoke(mBtA2dp, adapter.getRemoteDevice(blueAddress)) }
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    fun closeProfileProxy(){
        try {
            if (mBtA2dp != null) {
                mBtAdapter?.closeProfileProxy(BluetoothProfile.A2DP, mBtA2dp)
                // Clearing the field makes later connect and disconnect calls return early instead
                // of using a released proxy.
                mBtA2dp = null
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

}
