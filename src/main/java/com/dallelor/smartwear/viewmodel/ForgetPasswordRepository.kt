/*
 * Runs the two password-reset requests on Dispatchers.IO and reports their outcomes through
 * LiveData. Each suspend method turns the device language into a server language tag, calls
 * NetService and posts either the response or the exception text. Because postValue is used,
 * observers get values on the main thread even though the work runs on IO. Both methods write
 * failures to the same resultErrorLiveData, so an observer of that field cannot tell which request
 * failed.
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

class ForgetPasswordRepository(
    val context: Context,
    val sendCodeLiveData:MutableLiveData<String> = MutableLiveData(),
    val resetPwdLiveData:MutableLiveData<ADBean> = MutableLiveData(),
    val resultErrorLiveData:MutableLiveData<String> = MutableLiveData(),
    private val netService:NetService = HttpClientManager.getInstance(null).client.createService(NetService::class.java)
) {


    /**
     * On success, only the response's errorMsg string is posted to sendCodeLiveData, not the whole
     * bean.
     */
    suspend fun sendResetPwdCode(username:String){
        withContext(Dispatchers.IO){
            try {
                val lang = language(context)
                val bean =netService.sendResetPwdCode(
                    username,
                    when {
                        // Branches are tried top to bottom and match on the end of the language
                        // string. For example, a string ending in "zh" becomes "zh-Hant" when
                        // isHant(context) is true and "zh-Hans" otherwise, one ending in "pt"
                        // becomes "pt-PT", and anything unmatched falls back to "en".
                        lang.endsWith("zh") -> if (isHant(context)) "zh-Hant" else "zh-Hans"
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
                )
                sendCodeLiveData.postValue(bean.errorMsg)
            }catch (exception:Exception){
                // Any Exception from the language lookup, the request or parsing ends up here, and
                // its toString() text is posted as the error.
                resultErrorLiveData.postValue(exception.toString())
                exception.printStackTrace()
            }
        }
    }

    suspend fun resetPassword(username:String,password:String,password2:String,myCode:String){
        withContext(Dispatchers.IO){
            try {
                val lang = language(context)
                val bean = netService.resetPassword(
                    username,
                    password,
                    password2,
                    myCode,
                    when {
                        // This mapping repeats the one in sendResetPwdCode, so the two lists must
                        // be changed together to keep both requests in the same language.
                        lang.endsWith("zh") -> if (isHant(context)) "zh-Hant" else "zh-Hans"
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
                )
                // The whole bean is posted, so the observer has to read the server's result from
                // its fields.
                resetPwdLiveData.postValue(bean)
            }catch (exception:Exception){
                resultErrorLiveData.postValue(exception.toString())
                exception.printStackTrace()
            }
        }
    }

}
