/*
 * Holds a DocData payload with an error code, message and detail, all nullable.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable

data class SupportDocBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: DocData?,
    val errorDetail: String?
) : Serializable
