/*
 * Does the same firmware version lookup as CheckVersionTask, but against
 * NetService.checkVersionTest, and parses the reply into VersionBeanTest. A 2xx response with a
 * body goes to onSuccess and is then logged in raw form. Failures and errors are only logged, and
 * the listener gets no call.
 */
package com.dallelor.smartwear.net

import android.content.Context
import com.dallelor.smartwear.bean.VersionBeanTest
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.fromJson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 固件检测版本(测试接口)
 */
class CheckVersionTaskTest(val context: Context,val listener: CallbackListener) {

    private var service: NetService? = HttpClientManager.getInstance(null).getClient()
        .createService(NetService::class.java)
    fun checkVersion( type:String){
        try {
            // A null service means no request is sent and no callback fires.
            service?.checkVersionTest(type)?.enqueue(Back())
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    inner class Back : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            t.printStackTrace()
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                if (response.isSuccessful){
                    response.body()?.let {
                        // The body text is read once into json because string() consumes the body,
                        // and json is reused for the log line.
                        val json = it.string()
                        listener.onSuccess( fromJson(json, VersionBeanTest::class.java))
                        e("onResponse", json)
                    }
                }else{
                    e("onResponse", "服务连接失败")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    interface CallbackListener {
        fun onSuccess(bean: VersionBeanTest)
    }
}
