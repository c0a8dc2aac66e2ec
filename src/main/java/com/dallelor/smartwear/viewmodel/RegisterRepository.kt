/*
 * Runs the registration network calls on the IO dispatcher and reports each outcome through
 * LiveData fields that callers observe. Both suspend methods work out a server language code from
 * the app language, call NetService, then post the result to their own LiveData. Any exception is
 * posted as its string to the shared error LiveData instead. postValue is used because the work
 * runs off the main thread.
 */
package com.dallelor.smartwear.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dallelor.smartwear.bean.ADBean
import com.dallelor.smartwear.net.HttpClientManager
import com.dallelor.smartwear.net.NetService
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The LiveData fields default to fresh instances and are public so a ViewModel can hand them to
 * observers; netService is built from the shared HttpClientManager instance unless one is passed
 * in.
 */
class RegisterRepository(
    val context: Context,
    val sendVerificationCodeLiveData: MutableLiveData<String> = MutableLiveData(),
    val registerLiveData: MutableLiveData<ADBean> = MutableLiveData(),
    val resultErrorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService =
        HttpClientManager.getInstance(null).client.createService(NetService::class.java),
) {

    suspend fun sendVerificationCode(username: String) {
        withContext(Dispatchers.IO) {
            try {
                // Map the app language to the server's language code
                val l = language(context)
                // Suffix checks run in order and the first match wins, so a value ending in "pt"
                // sends "pt-PT" and anything unmatched falls back to "en"; Chinese is split by
                // isHant into traditional or simplified.
                val ln = when {
                    l.endsWith("zh") -> if (isHant(context)) "zh-Hant" else "zh-Hans"
                    l.endsWith("fr") -> "fr"
                    l.endsWith("ja") -> "ja"
                    l.endsWith("ko") -> "ko"
                    l.endsWith("ru") -> "ru"
                    l.endsWith("es") -> "es"
                    l.endsWith("de") -> "de"
                    l.endsWith("pt") -> "pt-PT"
                    l.endsWith("it") -> "it"
                    else -> "en"
                }
                val result = netService.sendVerificationCode(username, ln)
                // Only the response's errorMsg is posted, not the whole response.
                sendVerificationCodeLiveData.postValue(result.errorMsg)
            } catch (e: Exception) {
                resultErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    suspend fun register(username: String, password: String, myCode: String) {
        withContext(Dispatchers.IO) {
            try {
                // Map the app language to the server's language code
                val l = language(context)
                val ln = when {
                    l.endsWith("zh") -> if (isHant(context)) "zh-Hant" else "zh-Hans"
                    l.endsWith("fr") -> "fr"
                    l.endsWith("ja") -> "ja"
                    l.endsWith("ko") -> "ko"
                    l.endsWith("ru") -> "ru"
                    l.endsWith("es") -> "es"
                    l.endsWith("de") -> "de"
                    l.endsWith("pt") -> "pt-PT"
                    l.endsWith("it") -> "it"
                    else -> "en"
                }
                val result = netService.register(username, password, ln, myCode)
                // The whole ADBean response is posted, unlike the verification call.
                registerLiveData.postValue(result)
            } catch (e: Exception) {
                resultErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }
}
