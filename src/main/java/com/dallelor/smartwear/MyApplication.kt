/*
 * Sets up the Realtek earbud SDK stack, then the MobSDK and JPush services, once per process when
 * the application starts. The Realtek core is configured first with debug logging under the
 * "BBPro" tag. Support, DFU and BeeProManager follow in that order, and BeeProManager gets
 * parameters that turn on its function, OTA, TTS and EQ modules. MobSDK is always initialized, but
 * JPush starts only after an "initprivacy" preference has been saved.
 */
package com.dallelor.smartwear

import cn.jpush.android.api.JPushInterface
import com.mob.MobSDK
import com.dallelor.smartwear.utils.SPUtils
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BeeProParams
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.support.RealtekApplication
import com.realsil.sdk.support.RtkSupport

class MyApplication :RealtekApplication(){

    companion object {
        private val TAG = "MyApplication"
        private val D= true
    }

    override fun onCreate() {
        super.onCreate()

        val rtkConfigure = RtkConfigure.Builder().run {
            debugEnabled(true)
            printLog(true)
            globalLogLevel(1)
            logTag("BBPro")
            build()
        }
        RtkCore.initialize(this, rtkConfigure)
        RtkSupport.initialize(this, false)
        RtkDfu.initialize(this, true)
        val beeProParams = BeeProParams.Builder().run {
            autoConnectOnStart(false)
            syncDataWhenConnected(true)
            connectA2dp(true)
            listenHfp(true)
            functionModuleEnabled(true)
            otaModuleEnabled(true)
            ttsModuleEnabled(true)
            eqModuleEnabled(true)
            build()
        }
        BeeProManager.getInstance(this).initialize(beeProParams)

        MobSDK.init(this)
        // SPUtils.get falls back to the "" default when the key is unset, so JPush stays off until
        // some non-empty value has been stored under "initprivacy".
        if (SPUtils.get(this, "initprivacy", "").toString().length > 0)
        {

            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);

        }

    }

}
