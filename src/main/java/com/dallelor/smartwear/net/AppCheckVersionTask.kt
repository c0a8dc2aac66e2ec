/*
 * Asks the server for the latest app version and reports the result to a CallbackListener.
 * checkVersion enqueues NetService.checkApkVersion, which runs asynchronously. Back parses a
 * successful body into AppVersionBean and calls onSuccess, while transport errors, non-2xx
 * responses and parse exceptions call onFailure. A successful response with a null body calls
 * neither method.
 */
package com.dallelor.smartwear.net

import android.content.Context
import com.dallelor.smartwear.bean.AppVersionBean
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.fromJson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 应用检测版本
 */
class AppCheckVersionTask(val context: Context, val listener: CallbackListener) {
    private var service: NetService? =
        HttpClientManager.getInstance(null).getClient()
            .createService(NetService::class.java)

    fun checkVersion() {
        try {
            // If service is null, no request is sent and the listener is never called.
            service?.checkApkVersion()?.enqueue(Back())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class Back : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            listener.onFailure()
            t.printStackTrace()
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                if (response.isSuccessful) {
                    response.body()?.let {
                        // string() reads the body, closes it and can run only once, so the text is
                        // kept in json for both parsing and logging.
                        val json = it.string()
                        listener.onSuccess(fromJson(json, AppVersionBean::class.java))
                        e("onResponse", json)
                    }
                } else {
                    e("onResponse", "服务连接失败")
                    listener.onFailure()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onFailure()
            }
        }
    }

    interface CallbackListener {
        fun onSuccess(bean: AppVersionBean)
        fun onFailure()
    }
}
