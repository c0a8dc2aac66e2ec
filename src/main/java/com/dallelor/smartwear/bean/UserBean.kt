/*
 * Holds an ArrayList of UserInfo with an error code, message and detail, all nullable.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable
import java.util.ArrayList

data class UserBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: ArrayList<UserInfo>?,
    val errorDetail: String?
) : Serializable
