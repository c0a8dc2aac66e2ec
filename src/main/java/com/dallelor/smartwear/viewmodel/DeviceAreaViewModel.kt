/*
 * Exposes the repository's area result and error LiveData to the UI and starts one check as soon
 * as the ViewModel is created. The Factory exists because the constructor needs an Application.
 */
package com.dallelor.smartwear.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dallelor.smartwear.bean.DeviceAreaCheckBean
import kotlinx.coroutines.launch

class DeviceAreaViewModel(application: Application) :
    AndroidViewModel(application) {
    private val repository = DeviceAreaRepository(application)
    val area: MutableLiveData<DeviceAreaCheckBean> = repository.liveData
    val error: MutableLiveData<String> = repository.errorLiveData

    init {
        // The check runs once per ViewModel instance, so a configuration change keeps the earlier
        // result instead of asking again.
        checkArea()
    }

    private fun checkArea() {
        // viewModelScope cancels the request if the ViewModel is cleared before it returns.
        viewModelScope.launch {
            repository.checkDeviceArea()
        }
    }

    class Factory(val application: Application) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(DeviceAreaViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return DeviceAreaViewModel(application) as T
            }
            // Any other requested class is rejected.
            throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }
}
