/*
 * Exposes the registration actions to the UI by launching repository calls in viewModelScope, so
 * they are cancelled when the ViewModel is cleared. The three LiveData properties are the
 * repository's own instances, so observers see whatever the repository posts. The Factory builds
 * the ViewModel with an Application.
 */
package com.dallelor.smartwear.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: RegisterRepository = RegisterRepository(application)

    val sendVerificationCodeData = repository.sendVerificationCodeLiveData
    val registerData = repository.registerLiveData
    val error = repository.resultErrorLiveData

    fun sendVerificationCode(username: String) {
        viewModelScope.launch {
            repository.sendVerificationCode(username)
        }
    }

    fun register(username: String, password: String, myCode: String) {
        viewModelScope.launch {
            repository.register(username, password, myCode)
        }
    }

    /**
     * Only RegisterViewModel or one of its supertypes is accepted; any other requested class
     * throws IllegalArgumentException.
     */
    class Factory(val application: Application) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(RegisterViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return RegisterViewModel(application) as T
            }
            throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }
}
