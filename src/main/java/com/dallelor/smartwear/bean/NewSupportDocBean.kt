/*
 * Holds a NewDocData payload with an error code, message and detail, all nullable.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable

data class NewSupportDocBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: NewDocData?,
    val errorDetail: String?
) : Serializable
