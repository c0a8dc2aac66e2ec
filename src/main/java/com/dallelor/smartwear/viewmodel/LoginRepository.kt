/*
 * Sends account logins and third-party-token logins to the network service on the IO dispatcher,
 * tagging each request with a language code worked out from the device locale. Results come back
 * through LiveData, not return values: a response is posted to loginLiveData or
 * thirdPartLoginLiveData, and any exception's text goes to the shared resultErrorLiveData. The
 * LiveData and the service are constructor defaults, so callers normally supply only a Context.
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

class LoginRepository constructor(
    val context: Context,
    val loginLiveData: MutableLiveData<ADBean> = MutableLiveData(),
    val thirdPartLoginLiveData: MutableLiveData<ADBean> = MutableLiveData(),
    val resultErrorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService = HttpClientManager.getInstance(null).client.createService(
        NetService::class.java
    )
) {
    /**
     * Returns nothing useful to the caller; observers learn the outcome only through the LiveData
     * fields.
     */
    suspend fun login(username: String, password: String) = withContext(Dispatchers.IO) {
        try {
            val lang = language(context)
            val language: String
            // The first suffix that matches wins. For example, "zh" gives "zh-Hant" or "zh-Hans"
            // depending on isHant, "pt" gives "pt-PT", and an unmatched value such as "nl" falls
            // back to "en".
            language = when {
                lang.endsWith("zh") -> {
                    if (isHant(context)) "zh-Hant" else "zh-Hans"
                }
                lang.endsWith("fr") -> {
                    "fr"
                }
                lang.endsWith("ja") -> {
                    "ja"
                }
                lang.endsWith("ko") -> {
                    "ko"
                }
                lang.endsWith("ru") -> {
                    "ru"
                }
                lang.endsWith("es") -> {
                    "es"
                }
                lang.endsWith("de") -> {
                    "de"
                }
                lang.endsWith("pt") -> {
                    "pt-PT"
                }
                lang.endsWith("it") -> {
                    "it"
                }
                else -> {
                    "en"
                }
            }

            val baseResult = netService.login(
                username, password, language
            )
            // postValue is needed because this runs on an IO thread, and setValue may only be
            // called on the main thread.
            loginLiveData.postValue(baseResult)
        } catch (e: Exception) {
            // Both login paths report failures into this one LiveData, so an observer cannot tell
            // which call failed.
            resultErrorLiveData.postValue(e.toString())
            e.printStackTrace()
        }
    }

    suspend fun thirdPartLogin(
        token: String,
        loginType: String,
        faceUrl: String,
        nickName: String
    ) = withContext(Dispatchers.IO) {
        try {
            val lang = language(context)
            val language: String
            // This mapping repeats the one in login; change both together so the two requests send
            // the same language codes.
            language = when {
                lang.endsWith("zh") -> {
                    if (isHant(context)) "zh-Hant" else "zh-Hans"
                }
                lang.endsWith("fr") -> {
                    "fr"
                }
                lang.endsWith("ja") -> {
                    "ja"
                }
                lang.endsWith("ko") -> {
                    "ko"
                }
                lang.endsWith("ru") -> {
                    "ru"
                }
                lang.endsWith("es") -> {
                    "es"
                }
                lang.endsWith("de") -> {
                    "de"
                }
                lang.endsWith("pt") -> {
                    "pt-PT"
                }
                lang.endsWith("it") -> {
                    "it"
                }
                else -> {
                    "en"
                }
            }

            val baseResult =
                netService.thirdPartLogin(token, loginType, faceUrl, nickName, language)
            // Success goes to a separate LiveData from login, so observers can tell the two flows
            // apart.
            thirdPartLoginLiveData.postValue(baseResult)
        } catch (e: Exception) {
            resultErrorLiveData.postValue(e.toString())
            e.printStackTrace()
        }
    }
}
