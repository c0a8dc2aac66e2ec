package com.dallelor.smartwear.bean

import java.util.ArrayList
import java.util.HashMap

/**
 * The user's bound devices, each a map with device_name and device_sequence_code.
 */
data class MainDevicesBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: ArrayList<HashMap<String, String>>?,
    val errorDetail: String?
)
