/*
 * Wraps SupportDocRepository for the UI. It re-exposes the repository's own LiveData instances, so
 * observers of these fields receive whatever the repository posts. Each request starts a coroutine
 * in viewModelScope, and that work is cancelled when the ViewModel is cleared.
 */
package com.dallelor.smartwear.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.SupportDocBean

import kotlinx.coroutines.launch

class SupportDocViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SupportDocRepository = SupportDocRepository(application)
    /**
     * This is the same object as repository.liveData, not a copy, so a post on either one reaches
     * the same observers.
     */
    val docData: MutableLiveData<SupportDocBean> = repository.liveData
    val supportDocData: MutableLiveData<NewSupportDocBean> = repository.supportDocLiveData
    val docError: MutableLiveData<String> = repository.errorLiveData

    fun getSupportDoc(name: String?) {
        viewModelScope.launch {
            repository.getSupportDoc(name)
        }
    }

    fun getSupportFAQDoc(name: String?) {
        viewModelScope.launch {
            repository.getSupportFAQDoc(name)
        }
    }

    /**
     * create only succeeds when the requested class is SupportDocViewModel or one of its
     * supertypes. Any other class throws IllegalArgumentException.
     */
    class Factory(val application: Application) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(SupportDocViewModel::class.java)) {
                return SupportDocViewModel(application) as T
            }
            throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }
}
