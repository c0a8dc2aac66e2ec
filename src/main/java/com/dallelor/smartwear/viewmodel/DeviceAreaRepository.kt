/*
 * Asks the server whether the connected device may be used in the user's region, and publishes the
 * answer through LiveData. checkDeviceArea builds the request off the main thread from three
 * inputs: the device type, the saved Bluetooth address and a China or non-China label. It then
 * posts either the result or an empty error string.
 */
package com.dallelor.smartwear.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dallelor.smartwear.bean.DeviceAreaCheckBean
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.net.HttpClientManager
import com.dallelor.smartwear.net.NetService
import com.dallelor.smartwear.utils.getDevType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.Locale

class DeviceAreaRepository(
    val context: Context,
    val liveData: MutableLiveData<DeviceAreaCheckBean> = MutableLiveData(),
    val errorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService =
            HttpClientManager.getInstance(null).client.createService(NetService::class.java)
) {

    suspend fun checkDeviceArea() {
        withContext(Dispatchers.IO) {
            // first() takes one value from the device-type flow and stops collecting.
            val devTypeId = getDevType(context).first()
            val address =
                context.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
                    .getString("Device Bluetooth address", "")
            val countryCode = Locale.getDefault().country
            // The check is a case-insensitive substring test on the locale country, e.g. "CN"
            // gives "中国大陆" and "US" gives "非中国大陆".
            val country = if (countryCode.contains("cn", true)) "中国大陆" else "非中国大陆"
            // Unknown types map to an empty name, which is still sent.
            val devName = when (devTypeId) {
                DevType.t10 -> "T10"
                DevType.t10m -> "T10M"
                DevType.t11c -> "T11C"
                DevType.t11 -> "T11"
                DevType.t11pro -> "T11P"
                DevType.t10p -> "T10P"
                else -> ""
            }
            // A null address ends the call with nothing posted to either LiveData.
            if (address == null) {
                return@withContext
            }
            try {
                val result = netService.checkDeviceArea(
                    devName,
                    address.replace(":", ""),
                    country
                )
                liveData.postValue(result)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception becomes an empty error string, so observers learn only that the
                // check failed.
                errorLiveData.postValue("")
            }


//		        devType - 产品枚举
//            macAddress - 产品mac (无:分隔的十六进制mac地址）
//            countryName - 国家中文，中国大陆地区为"中国大陆"，否则"非中国大陆"
        }
    }
}
