/*
 * Requests firmware version data by type, or by type and version, and passes the parsed
 * VersionBean to a CallbackListener. Both request methods share Back, which parses only a 2xx
 * response that has a body. Transport errors, non-2xx replies and parse exceptions are only
 * logged, so the listener hears only of successful results and gets no failure call.
 */
package com.dallelor.smartwear.net

import android.content.Context
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.fromJson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 固件检测版本
 */
class CheckVersionTask(val context: Context, val listener: CallbackListener) {
    private var service: NetService? =
        HttpClientManager.getInstance(null).getClient()
            .createService(NetService::class.java)

    /**
     * This calls the one-argument NetService.checkVersionNew; checkVersionNew below also sends the
     * version.
     */
    fun checkVersion(type: String) {
        try {
            service?.checkVersionNew(type)?.enqueue(Back())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 根据类型和版本请求
     */
    fun checkVersionNew(type: String, version: String) {
        try {
            service?.checkVersionNew(type, version)?.enqueue(Back())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class Back : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // The listener has no failure method, so a caller waiting for a reply gets no signal
            // here.
            t.printStackTrace()
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                if (response.isSuccessful) {
                    response.body()?.let {
                        listener.onSuccess(
                            fromJson(
                                it.string(), VersionBean::class.java
                            )
                        )
                    }
                } else {
                    e("onResponse", "服务连接失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    interface CallbackListener {
        fun onSuccess(bean: VersionBean)
    }
}
