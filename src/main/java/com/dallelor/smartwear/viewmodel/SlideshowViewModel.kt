/*
 * Forwards UI requests to SlideshowRepository and exposes the repository's LiveData fields so
 * screens can observe the results. Each public or startup method launches one repository call in
 * viewModelScope, so any pending calls are cancelled when the ViewModel is cleared. The calls
 * return nothing to the caller, and their outcome can only be seen through the exposed LiveData.
 * Construction immediately starts three fetches, so observers attached later still get the latest
 * values that LiveData keeps.
 */
package com.dallelor.smartwear.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dallelor.smartwear.bean.ADBean
import com.dallelor.smartwear.bean.MainDevicesBean
import com.dallelor.smartwear.bean.SlideshowBean
import com.dallelor.smartwear.bean.UserBean
import com.dallelor.smartwear.utils.MarketsUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

class SlideshowViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This must be declared before the LiveData properties below, because Kotlin runs property
     * initializers in order and they read from it.
     */
    private val repository: SlideshowRepository = SlideshowRepository(application)
    /**
     * This is built only on the first toMarkets call.
     */
    private val marketsUtil by lazy {
        MarketsUtil()
    }

    /*获取主界面展示列表资源*/
    val slideData: MutableLiveData<SlideshowBean> = repository.liveData
    /**
     * Each exposed field is the repository's own object reference, so values the repository posts
     * reach observers of this ViewModel directly.
     */
    val error = repository.errorLiveData

    /*app版本更新*/
    val verLiveData: MutableLiveData<ADBean> = repository.verLiveData
    val verError = repository.verErrorLiveData

    val adLiveData= repository.adLiveData
    val appInfoLiveData= repository.appInfoData
    val userInfoLiveData= repository.userInfoData
    val updateInfoLiveData= repository.updateUserInfoData
    val deleteUserData= repository.deleteData
    val mainDevicesData= repository.devicesData
    val sendCodeData= repository.sendCodeLiveData

    /**
     * This lets a ViewModelProvider build the ViewModel with the Application it needs.
     */
    class Factory(val application: Application) :
            ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any requested class that SlideshowViewModel can be assigned to gets a new instance,
            // and every other class reaches the exception below.
            if (modelClass.isAssignableFrom(SlideshowViewModel::class.java)) {
                return SlideshowViewModel(application) as T
            }
            throw IllegalArgumentException("Unable to construct viewmodel")
        }

    }

    /**
     * This runs after all the property initializers above, so the repository and its LiveData
     * already exist. The three launches start in this order, but their results can arrive in any
     * order.
     */
    init {
          getMainSlideshow()
        checkAppVersion();
        getAdMsg()
    }

    /*获取主界面展示列表资源*/
    private fun getSlideshow() {
        viewModelScope.launch {
            repository.getSlideshow()
        }
    }

    private fun getMainSlideshow() {
        viewModelScope.launch {
            repository.getMainSlideshow()
        }
    }

    fun checkAppVersion() {
        viewModelScope.launch {
            repository.checkAPPVersion()
        }
    }

    /*根据用户uid获得用户设备信息*/
    fun getMainDevices(uid:String){
        viewModelScope.launch {
            repository.getMainDevices(uid)
        }
    }

    /*绑定手表*/
    fun addDevice(member_uid:String,device_name:String,device_sequence_code:String){
        viewModelScope.launch {
            repository.addDevice(member_uid,device_name,device_sequence_code)
        }
    }

    /*解绑手表*/
    /*device_sequence_code:设备编码，蓝牙Mac地址*/
    fun unbindDevice(member_uid:String,device_sequence_code:String){
        viewModelScope.launch {
            repository.unbindDevices(member_uid,device_sequence_code)
        }
    }
    /*跳转到应用市场*/
    fun toMarkets(context: Context, url: String) {
        // The market call is moved off the main thread onto Dispatchers.IO.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                marketsUtil.toMarkets(context, url)
            }
        }
    }

    /*获取广告信息*/
    private fun getAdMsg(){
        viewModelScope.launch {
            repository.getAdMsg()
        }
    }
    /*应用市场信息*/
    fun getAPPInfo(){
        viewModelScope.launch {
            repository.getAPPInfo()
        }
    }

    /*根据用户uid获得用户的基本信息*/
    fun getUserInfo(uid:String){
        viewModelScope.launch {
            repository.getUserInfo(uid)
        }
    }

    /*修改用户的基本信息*/
    fun updateUserInfo(uid:String,nickname:String,sex:String,birthday:String,weight:Float,height:Int){
        // Weight is a Float and height is an Int, and both are passed through unchanged.
        viewModelScope.launch {
            repository.updateUserInfo(uid,nickname,sex ,birthday , weight ,height)
        }
    }

    /*更改用户的基本信息 头像*/
    fun updateUserHeadInfo(file:MultipartBody.Part,uid:String,nickname:String,sex:String,birthday:String,weight:Float,height:Int){
        // This is the same update as updateUserInfo with an extra multipart file part.
        viewModelScope.launch {
            repository.updateUserHeadInfo(file,uid,nickname,sex ,birthday , weight ,height)
        }
    }

    /*删除用户*/
    fun deleteUser(userName:String,code:String){
        viewModelScope.launch {
            repository.deleteUser(userName, code)
        }
    }

    /*发送删除用户验证码*/
    fun sendDeleteCode(username: String){
        // Nothing here makes callers run this before deleteUser.
        viewModelScope.launch {
            repository.sendDeleteCode(username)
        }
    }
}
