/*
 * Wraps NetService requests for slideshows, ads, version info, user profiles, account deletion and
 * device binding, each in a suspend function that returns nothing and reports only through the
 * LiveData fields held by the class. Each function switches to Dispatchers.IO, makes one service
 * call and hands the response to its LiveData with postValue, which is safe off the main thread.
 * Callers launch these functions from a coroutine and observe the LiveData fields, which they may
 * supply through the constructor or leave at the defaults. Most of the requests send a language
 * code built from context.language() by the same suffix chain. Failures are caught and go to
 * errorLiveData or verErrorLiveData, except in getAdMsg, which only prints them.
 */
package com.dallelor.smartwear.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dallelor.smartwear.bean.ADBean
import com.dallelor.smartwear.bean.MainDevicesBean
import com.dallelor.smartwear.bean.SlideshowBean
import com.dallelor.smartwear.bean.UserBean
import com.dallelor.smartwear.net.HttpClientManager
import com.dallelor.smartwear.net.NetService
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody

//广告接口Repository封装
class SlideshowRepository(
    val context: Context,
    val liveData: MutableLiveData<SlideshowBean> = MutableLiveData(),
    val errorLiveData: MutableLiveData<String> = MutableLiveData(),
    val verLiveData: MutableLiveData<ADBean> = MutableLiveData(),
    val appInfoData: MutableLiveData<ADBean> = MutableLiveData(),
    val userInfoData: MutableLiveData<UserBean> = MutableLiveData(),
    val updateUserInfoData: MutableLiveData<UserBean> = MutableLiveData(),
    val verErrorLiveData: MutableLiveData<String> = MutableLiveData(),
    val adLiveData: MutableLiveData<ADBean> = MutableLiveData(),
    val deleteData: MutableLiveData<ADBean> = MutableLiveData(),
    val devicesData: MutableLiveData<MainDevicesBean> = MutableLiveData(),
    val addDeviceData: MutableLiveData<ADBean> = MutableLiveData(),
    val unbindDeviceData: MutableLiveData<ADBean> = MutableLiveData(),
    val sendCodeLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService =
        HttpClientManager.getInstance(null).client.createService(NetService::class.java)
) {

    /**
     * Sends "ch" when context.isZh() is true and "en" otherwise, so it uses only two codes instead
     * of the longer chain in getMainSlideshow. The response goes to liveData, the same field
     * getMainSlideshow uses, so an observer gets whichever of the two requests finishes last.
     */
    suspend fun getSlideshow() {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.getSlideshow(if (context.isZh()) "ch" else "en")
                liveData.postValue(result)
            } catch (e: Exception) {
                // Posts an empty string rather than the exception text, so observers of
                // errorLiveData learn only that this request failed, not why.
                errorLiveData.postValue("")
            }
        }
    }

    suspend fun getMainSlideshow() {
        withContext(Dispatchers.IO) {
            try {
                // Stays "en" when the string from context.language() ends in none of the listed
                // suffixes. Each test is an endsWith check on a distinct two-letter suffix, so at
                // most one branch matches. For example, "ja" gives "ja", and "zh" with isHant()
                // true gives "zh-Hant".
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    // For Chinese, the script comes from context.isHant(), not from lg, so "zh"
                    // becomes either "zh-Hant" or "zh-Hans".
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        // Portuguese is the only case here sent with a region suffix; every other
                        // branch sends the bare two-letter code.
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.getMainSlideshow(language)
                liveData.postValue(result)
            } catch (e: Exception) {
                // As in getSlideshow, a failure posts an empty string, not the exception text.
                errorLiveData.postValue("")
            }
        }
    }

    /**
     * Makes the same getVersionInfo call as getAPPInfo but posts to verLiveData instead of
     * appInfoData, so two screens can observe version results separately. Both functions report
     * failures as e.toString() on the shared verErrorLiveData.
     */
    suspend fun checkAPPVersion() {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.getVersionInfo()
                verLiveData.postValue(result)
            } catch (e: Exception) {
                verErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the language code with the same chain as getMainSlideshow and posts the ad response
     * to adLiveData.
     */
    suspend fun getAdMsg() {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.getAdMsg(language)
                adLiveData.postValue(result)
            } catch (e: Exception) {
                // No LiveData is updated on failure, so observers of adLiveData receive nothing
                // and cannot tell a failed request from one still running.
                e.printStackTrace()
            }
        }
    }

    /**
     * Its errors go to verErrorLiveData, the same field checkAPPVersion uses, so an observer of
     * that field cannot tell which of the two calls failed.
     */
    suspend fun getAPPInfo() {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.getVersionInfo()
                appInfoData.postValue(result)
            } catch (e: Exception) {
                verErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the uid along with the derived language code and posts the resulting UserBean to
     * userInfoData. Failures go to verErrorLiveData, the same field the version checks use.
     */
    suspend fun getUserInfo(uid: String) {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.getUserInfo(uid, language)
                userInfoData.postValue(result)
            } catch (e: Exception) {
                verErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the profile fields through unchanged (weight as Float, height as Int), with the
     * derived language code added last. The result goes to updateUserInfoData.
     */
    suspend fun updateUserInfo(
        uid: String, nickname: String, sex: String,
        birthday: String, weight: Float, height: Int
    ) {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                // A failure here posts to verErrorLiveData, the same field the version checks and
                // getUserInfo use, so observers must rely on context to tell these errors apart.
                val result = netService.updateUserInfo(uid, nickname, sex, birthday, weight, height, language)
                updateUserInfoData.postValue(result)
            } catch (e: Exception) {
                verErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Same as updateUserInfo, but the multipart file part is sent first.
     */
    suspend fun updateUserHeadInfo(
        file: MultipartBody.Part,
        uid: String, nickname: String, sex: String,
        birthday: String, weight: Float, height: Int
    ) {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.updateUserHeadInfo(
                    file,
                    uid,
                    nickname,
                    sex,
                    birthday,
                    weight,
                    height,
                    language
                )
                // Shares updateUserInfoData with updateUserInfo, so one observer handles the
                // result of a profile update with or without the file part.
                updateUserInfoData.postValue(result)
            } catch (e: Exception) {
                verErrorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the derived language code between userName and code, following the parameter order of
     * netService.deleteUser. The result goes to deleteData.
     */
    suspend fun deleteUser(userName: String, code: String) {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.deleteUser(userName, language, code)
                deleteData.postValue(result)
            } catch (e: Exception) {
                // Unlike the profile methods, deletion failures go to errorLiveData with the
                // exception text.
                errorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Requests a code through netService.sendResetPwdCode, using the derived language code. Only
     * the errorMsg field of the response is forwarded.
     */
    suspend fun sendDeleteCode(username: String) {
        withContext(Dispatchers.IO) {
            try {
                var language = "en"
                val lg = context.language()
                if (lg.endsWith("zh")) {
                    language = if (context.isHant()) "zh-Hant" else "zh-Hans"
                } else {
                    if (lg.endsWith("fr")) {
                        language = "fr"
                    } else if (lg.endsWith("ja")) {
                        language = "ja"
                    } else if (lg.endsWith("ko")) {
                        language = "ko"
                    } else if (lg.endsWith("ru")) {
                        language = "ru"
                    } else if (lg.endsWith("es")) {
                        language = "es"
                    } else if (lg.endsWith("de")) {
                        language = "de"
                    } else if (lg.endsWith("pt")) {
                        language = "pt-PT"
                    } else if (lg.endsWith("it")) {
                        language = "it"
                    }
                }
                val result = netService.sendResetPwdCode(username, language)
                // The rest of the response is dropped, so observers of sendCodeLiveData see just
                // this message string.
                sendCodeLiveData.postValue(result.errorMsg)
            } catch (e: Exception) {
                errorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends no language code; the device list for uid is posted to devicesData.
     */
    suspend fun getMainDevices(uid: String) {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.getDevices(uid)
                devicesData.postValue(result)
            } catch (e: Exception) {
                // Like the slideshow requests, posts an empty string instead of the exception
                // text. Unlike those, it also prints the stack trace.
                errorLiveData.postValue("")
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the member uid, device name and sequence code straight to the service, with no
     * language code, and posts the response to addDeviceData.
     */
    suspend fun addDevice(member_uid: String, device_name: String, device_sequence_code: String) {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.addDevice(member_uid, device_name, device_sequence_code)
                addDeviceData.postValue(result)
            } catch (e: Exception) {
                // A failure reaches errorLiveData, as in unbindDevices.
                errorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends only the member uid and device sequence code. The response goes to unbindDeviceData.
     */
    suspend fun unbindDevices(member_uid: String, device_sequence_code: String) {
        withContext(Dispatchers.IO) {
            try {
                val result = netService.unbindDevice(member_uid, device_sequence_code)
                unbindDeviceData.postValue(result)
            } catch (e: Exception) {
                // Posts the exception text to errorLiveData, the field also used by the slideshow,
                // deletion and device calls, so observers cannot tell from this field alone which
                // request failed.
                errorLiveData.postValue(e.toString())
                e.printStackTrace()
            }
        }
    }

}
