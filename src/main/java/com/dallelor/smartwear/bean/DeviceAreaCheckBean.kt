/*
 * Response holding a string error code, message and data, plus an optional detail.
 */
package com.dallelor.smartwear.bean

data class DeviceAreaCheckBean(
    val errorCode: String,
    val errorMsg: String,
    val data: String,
    val errorDetail: String?
)
