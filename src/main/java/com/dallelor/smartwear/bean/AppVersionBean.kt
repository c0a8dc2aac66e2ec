/*
 * Android release status, version number and upgrade download address, all as strings.
 */
package com.dallelor.smartwear.bean

data class AppVersionBean(
    // 版本状态
    var status_android: String,
    // 版本号
    var version_android: String,
    // 升级地址
    val downUrl_android: String
)
