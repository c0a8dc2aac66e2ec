/*
 * Gives the UI login and third-party login calls, and runs each repository call in viewModelScope
 * so it is cancelled when the ViewModel is cleared. Its public LiveData fields are the
 * repository's own instances, so observers receive whatever the repository posts. Factory builds
 * it with the Application.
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

class LoginViewModel constructor(application: Application) : AndroidViewModel(application) {
    private val repository: LoginRepository
    val loginData: MutableLiveData<ADBean>
    val thirdPartLoginData: MutableLiveData<ADBean>
    val error: MutableLiveData<String>

    fun login(username: String, password: String) {
        viewModelScope.launch {
            repository.login(username, password)
        }
    }

    fun thirdPartLogin(token: String, loginType: String, faceUrl: String, nickName: String) {
        viewModelScope.launch {
            repository.thirdPartLogin(token, loginType, faceUrl, nickName)
        }
    }

    class Factory constructor(val application: Application) : ViewModelProvider.Factory {
        /**
         * isAssignableFrom also accepts requests for a supertype of LoginViewModel. Any other
         * class throws IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
                LoginViewModel(application) as T
            } else {
                throw IllegalArgumentException("Unable to construct viewmodel")
            }
        }
    }

    /**
     * The fields are assigned here, not copied, so the UI and the repository share the same
     * LiveData objects.
     */
    init {
        repository = LoginRepository(application)
        loginData = repository.loginLiveData
        error = repository.resultErrorLiveData
        thirdPartLoginData = repository. thirdPartLoginLiveData
    }
}
