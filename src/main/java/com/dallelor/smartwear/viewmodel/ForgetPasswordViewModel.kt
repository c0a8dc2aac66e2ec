/*
 * Connects the password-reset screen to ForgetPasswordRepository and runs each repository call in
 * viewModelScope, so pending work is cancelled when the ViewModel is cleared. The public LiveData
 * fields are the repository's own instances, so observers see exactly what the repository posts.
 * The nested Factory builds the ViewModel from an Application.
 */
package com.dallelor.smartwear.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dallelor.smartwear.bean.ADBean
import kotlinx.coroutines.launch

class ForgetPasswordViewModel(application:Application):AndroidViewModel(application) {
    private val repository:ForgetPasswordRepository = ForgetPasswordRepository(application)
    val sendCodeData:MutableLiveData<String> = repository.sendCodeLiveData
    val resetPwdData:MutableLiveData<ADBean> = repository.resetPwdLiveData
    val error:MutableLiveData<String> = repository.resultErrorLiveData


    /**
     * Each call launches a new coroutine, so repeated calls run their requests at the same time.
     */
    fun sendResetPwdCode(username:String){
        viewModelScope.launch {
            repository.sendResetPwdCode(username)
        }
    }

    fun resetPassword(username:String,password:String,password2:String,myCode:String){
        viewModelScope.launch {
            repository.resetPassword(username,password,password2,myCode)
        }
    }

    class Factory(val application: Application): ViewModelProvider.Factory{
        /**
         * Only a class that ForgetPasswordViewModel can be assigned to is accepted, and then the
         * unchecked cast returns it; any other class gets an IllegalArgumentException.
         */
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass.isAssignableFrom(ForgetPasswordViewModel::class.java)) {
                ForgetPasswordViewModel(application) as T
            } else {
                throw IllegalArgumentException("Unable to construct viewmodel")
            }
        }

    }
}
