/*
 * Holds shared network settings: three timeouts, a default download file name, and a storage name
 * with two keys.
 */
package com.dallelor.smartwear.net

//超时时间设置
const val API_CONNECT_TIME_OUT = 10
const val API_READ_TIME_OUT = 10
const val API_WRITE_TIME_OUT = 10

//在线下载的默认文件名
const val FILE_NAME = "filename.1"

//网络部分本地保存的名字
const val API_SP_NAME_NET = "net"

//请求头数据字段名
const val API_SP_KEY_NET_HEADER_AUTH = "header_auth"

//请求头数据字段名
const val API_SP_KEY_NET_COOKIE_SET = "cookie_set"
