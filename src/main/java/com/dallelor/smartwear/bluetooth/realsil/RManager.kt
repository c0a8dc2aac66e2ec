/*
 * Base class for Realsil managers. It lazily gets the shared BeeProManager singleton and turns its
 * connection-state callbacks into three abstract hooks for subclasses. Subclasses register with
 * addCallback and unregister with removeCallback, while connect and disconnect pass straight to
 * the SDK.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.bbpro.core.BeeError

abstract class RManager(private val context: Context) {
    /**
     * Created on first access, which can happen during a subclass's construction.
     */
    protected val mBeeProManager: BeeProManager by lazy {
        BeeProManager.getInstance(context)
    }


    abstract fun t11Connected()
    abstract fun t11DisConnected()
    abstract fun t11StateDataPrepared()

    private var mBeeProManagerCallback: BumblebeeCallback? = object : BumblebeeCallback() {
        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            // States other than these three are ignored.
            when(state){
                BeeProManager.STATE_CONNECTED ->{
                    t11Connected()
                }
                BeeProManager.STATE_DISCONNECTED->{
                    t11DisConnected()
                }
                BeeProManager.STATE_DATA_PREPARED->{
                    t11StateDataPrepared()
                }
            }
        }
    }

    open fun addCallback() {
        mBeeProManager.addManagerCallback(mBeeProManagerCallback!!)
    }

    open fun removeCallback() {
        mBeeProManager.removeManagerCallback(mBeeProManagerCallback)
    }

    fun connect(dev: BluetoothDevice): BeeError {
        return mBeeProManager.connect(dev)
    }

    fun disconnect() {
        mBeeProManager.disconnect()
    }
}
