package com.dallelor.smartwear.bean

import java.io.Serializable

/**
 * One user's profile as findUserDetailByUid returns it; birthday is "yyyy-MM-dd".
 */
data class UserInfo(
    val nickname: String?,
    val height: Int,
    val weight: Float,
    val sex: String?,
    val birthday: String?,
    val headurl: String?
) : Serializable
