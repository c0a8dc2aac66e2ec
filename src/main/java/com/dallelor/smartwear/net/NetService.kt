/*
 * Declares the server API as a Retrofit interface. Most endpoints are suspend functions whose
 * reply is converted into the declared bean. The version checks and downloadFile instead return a
 * Call<ResponseBody>, which the caller enqueues and parses itself, as the download tasks do. Every
 * fixed path begins with a slash, so it resolves against the host of the base URL and does not
 * append to any path the base URL carries.
 */
package com.dallelor.smartwear.net

import com.dallelor.smartwear.bean.ADBean
import com.dallelor.smartwear.bean.AppVersionBean
import com.dallelor.smartwear.bean.DeviceAreaCheckBean
import com.dallelor.smartwear.bean.MainDevicesBean
import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.SlideshowBean
import com.dallelor.smartwear.bean.SupportDocBean
import com.dallelor.smartwear.bean.UserBean

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface NetService {

    /**
     * On this and the other plain POST endpoints the arguments travel as query parameters, not in
     * a request body.
     */
    @POST("/watch/thirdPartLogin")
    suspend fun thirdPartLogin(
        @Query("token") token: String,
        @Query("loginType") loginType: String,
        @Query("faceUrl") faceUrl: String,
        @Query("nickName") nickName: String,
        @Query("language") language: String
    ): ADBean

    @POST("/watch/addDevice")
    suspend fun addDevice(
        @Query("member_uid") member_uid: String,
        @Query("device_name") device_name: String,
        @Query("device_sequence_code") device_sequence_code: String
    ): ADBean

    @POST("/watch/unbindDevice")
    suspend fun unbindDevice(
        @Query("member_uid") member_uid: String,
        @Query("device_sequence_code") device_sequence_code: String
    ): ADBean

    /**
     * deleteUser sends myCode along with userName, as resetPassword and register also do.
     */
    @POST("/watch/deleteUserByUsername")
    suspend fun deleteUser(
        @Query("userName") userName: String,
        @Query("language") language: String,
        @Query("myCode") myCode: String
    ): ADBean

    @GET("/watch/getVersionInfo")
    suspend fun getVersionInfo(): ADBean

    @GET("/watch/login")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("language") language: String
    ): ADBean

    @GET("/watch/updateUserPwd")
    suspend fun resetPassword(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("password2") password2: String,
        @Query("myCode") myCode: String,
        @Query("language") language: String
    ): ADBean

    @GET("/Dallelor_general/getNewProductPic.do")
    suspend fun getAdMsg(@Query("language") language: String): ADBean

    @GET("/watch/findUserDetailByUid")
    suspend fun getUserInfo(@Query("uid") uid: String, @Query("language") language: String): UserBean

    @POST("/watch/updateUserByUid")
    @Headers("Content-Type:application/json;charset=utf-8")
    suspend fun updateUserInfo(
        @Query("member_uid") member_uid: String,
        @Query("nickname") nickname: String,
        @Query("sex") sex: String,
        @Query("birthdayStr") birthday: String,
        @Query("weight") weight: Float,
        @Query("height") height: Int,
        @Query("language") language: String
    ): UserBean

    /**
     * Sends the same fields as updateUserInfo in the query, plus file as a multipart part;
     * Retrofit leaves out a null part, so the head image is optional.
     */
    @Multipart
    @POST("/watch/updateUserByUid")
    suspend fun updateUserHeadInfo(
        @Part file: MultipartBody.Part?,
        @Query("member_uid") member_uid: String,
        @Query("nickname") nickname: String,
        @Query("sex") sex: String,
        @Query("birthdayStr") birthday: String,
        @Query("weight") weight: Float,
        @Query("height") height: Int,
        @Query("language") language: String
    ): UserBean

    /**
     * sendVerificationCode and sendResetPwdCode take the same arguments and differ only by path.
     */
    @GET("/watch/isPhoneOrEmail")
    suspend fun sendVerificationCode(@Query("username") username: String, @Query("language") language: String): ADBean

    @GET("/watch/forgetFindIsPhoneOrEmail")
    suspend fun sendResetPwdCode(@Query("username") username: String, @Query("language") language: String): ADBean

    @GET("/watch/register")
    suspend fun register(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("language") language: String,
        @Query("myCode") myCode: String
    ): ADBean

    @GET("/watch/findUserAllDevice")
    suspend fun getDevices(
        @Query("uid") uid: String
    ): MainDevicesBean

    @GET("/watch/findPicture")
    suspend fun getMainSlideshow(@Query("language") language: String): SlideshowBean

    @GET("/watch/getUserFile")
    suspend fun getSupportFAQDoc(
        @Query("productName") productName: String,
        @Query("language") language: String
    ): NewSupportDocBean

    /**
     * checkApkVersion and checkApkVer call the same URL, with type=T10 fixed in the path string;
     * the first returns a raw Call and the second a parsed AppVersionBean.
     */
    @GET("/Dallelor_general/updateT10_App.do?type=T10")
    fun checkApkVersion(): Call<ResponseBody>
    @GET("/Dallelor_general/updateT10_App.do?type=T10")
    suspend fun checkApkVer(): AppVersionBean

    @GET("/Dallelor_general/updateVersion.do")
    fun checkVersion(
        @Query("type") type: String
    ): Call<ResponseBody>

    /**
     * version has a Kotlin default, so callers may pass only type.
     */
    @GET("/Dallelor_general/updateVersionNew.do")
    fun checkVersionNew(
        @Query("type") type: String,
        @Query("version") version :String = ""
    ): Call<ResponseBody>

    /**
     * The Kotlin parameter names differ from the query names sent; for example, deviceLoc goes out
     * as deviceLocation.
     */
    @GET("/products/isEnabled")
    suspend fun checkDeviceArea(
        @Query("productName") deviceName: String,
        @Query("deviceId") deviceId: String,
        @Query("deviceLocation") deviceLoc: String,
    ): DeviceAreaCheckBean



    /**
     * The type argument fills the path segment, so checkVersionTest("updateVersion") requests
     * /Dallelor_general/updateVersion.do.
     */
    @GET("/Dallelor_general/{type}.do")
    fun checkVersionTest(
        @Path("type") type: String
    ): Call<ResponseBody>

    @GET("/Dallelor_general/findDialApplyPicture.do")
    suspend fun getSlideshow(@Query("language") language: String): SlideshowBean

    @GET("/Dallelor_general/getUserFile.do")
    suspend fun getSupportDoc(
        @Query("productName") productName: String,
        @Query("language") language: String
    ): SupportDocBean

    @GET
    @Streaming
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
