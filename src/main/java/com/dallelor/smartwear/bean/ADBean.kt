/*
 * Response holding an error code, message and detail, plus an optional string map.
 */
package com.dallelor.smartwear.bean

import java.util.HashMap

data class ADBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: HashMap<String, String>?,
    val errorDetail: String?
)
