/*
 * Fetches support documents and support FAQ documents for a device name in a language chosen from
 * the device settings, and publishes the results through LiveData. Both suspend methods follow the
 * same path. They switch to the IO dispatcher, map the language value to a server language code,
 * reduce certain device names to a shared name, call NetService, and post either the response or
 * the exception text. The three LiveData fields are public, so callers observe them instead of
 * reading return values.
 */
package com.dallelor.smartwear.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.SupportDocBean
import com.dallelor.smartwear.net.HttpClientManager
import com.dallelor.smartwear.net.NetService
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The LiveData fields default to fresh instances but can be injected, which lets callers share or
 * observe them.
 */
class SupportDocRepository(
    val context: Context,
    val liveData: MutableLiveData<SupportDocBean> = MutableLiveData(),
    val supportDocLiveData: MutableLiveData<NewSupportDocBean> = MutableLiveData(),
    val errorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService =
        HttpClientManager.getInstance(null).client.createService(NetService::class.java)
) {

    suspend fun getSupportDoc(name: String?) {
        withContext(Dispatchers.IO) {
            try {
                // Only the suffix of this value is checked. A value ending in "zh" with isHant()
                // true gives "zh-Hant", one ending in "pt" gives "pt-PT", and anything unmatched
                // falls back to "en".
                val lang = context.language()

                val language = when {
                    lang.endsWith("zh") -> if (context.isHant()) "zh-Hant" else "zh-Hans"
                    lang.endsWith("fr") -> "fr"
                    lang.endsWith("ja") -> "ja"
                    lang.endsWith("ko") -> "ko"
                    lang.endsWith("ru") -> "ru"
                    lang.endsWith("es") -> "es"
                    lang.endsWith("de") -> "de"
                    lang.endsWith("pt") -> "pt-PT"
                    lang.endsWith("it") -> "it"
                    else -> "en"
                }

                // The check uses contains with ignoreCase, so either suffixed variant in any
                // letter case is reduced to the shared base name and requests the same document.
                var deviceName = name
                if (name?.contains("PaMu Quiet L", true) == true
                    || name?.contains("PaMu Quiet R", true) == true) {
                    deviceName = "PaMu Quiet"
                }

                // A null name is sent as an empty string rather than skipping the request.
                val response = netService.getSupportDoc(deviceName ?: "", language)
                // postValue is needed because this runs on an IO thread, and setValue may only be
                // called on the main thread.
                liveData.postValue(response)
            } catch (e: Exception) {
                // Any exception from the language lookup or the network call is reported as its
                // toString() text, which includes the exception class name.
                errorLiveData.postValue(e.toString())
            }
        }
    }

    /**
     * Same language and name rules as getSupportDoc, but the result goes to supportDocLiveData.
     */
    suspend fun getSupportFAQDoc(name: String?) {
        withContext(Dispatchers.IO) {
            try {
                val lang = context.language()

                val language = when {
                    lang.endsWith("zh") -> if (context.isHant()) "zh-Hant" else "zh-Hans"
                    lang.endsWith("fr") -> "fr"
                    lang.endsWith("ja") -> "ja"
                    lang.endsWith("ko") -> "ko"
                    lang.endsWith("ru") -> "ru"
                    lang.endsWith("es") -> "es"
                    lang.endsWith("de") -> "de"
                    lang.endsWith("pt") -> "pt-PT"
                    lang.endsWith("it") -> "it"
                    else -> "en"
                }

                var deviceName = name
                if (name?.contains("PaMu Quiet L", true) == true
                    || name?.contains("PaMu Quiet R", true) == true) {
                    deviceName = "PaMu Quiet"
                }

                // Unlike getSupportDoc, this response goes to supportDocLiveData, so FAQ observers
                // and plain-document observers never receive each other's results.
                val response = netService.getSupportFAQDoc(deviceName ?: "", language)
                supportDocLiveData.postValue(response)
            } catch (e: Exception) {
                errorLiveData.postValue(e.toString())
            }
        }
    }


}
