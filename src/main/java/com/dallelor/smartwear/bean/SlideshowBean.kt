/*
 * Holds a String-to-String HashMap as data with an error code, message and detail, all nullable.
 */
package com.dallelor.smartwear.bean

import java.util.HashMap

data class SlideshowBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: HashMap<String,String>?,
    val errorDetail: String?
)
