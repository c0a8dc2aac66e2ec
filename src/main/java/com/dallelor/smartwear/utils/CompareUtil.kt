/*
 * Decides whether a server version string is newer than a device's by comparing dot-separated
 * integer parts from left to right. The first unequal shared part decides. If the shared parts
 * tie, extra server parts above zero mean newer, and extra device parts are ignored. Null input,
 * equal versions, or a part that isn't an integer all give false.
 */
package com.dallelor.smartwear.utils

/**
 * 版本比较
 * @return true 升级 false 不升级
 */
fun compareVersion(deviceVer:String?,serviceVer:String?) :Boolean{
    try{
        val ver1 = deviceVer?.split(".")
        val ver2 = serviceVer?.split(".")

        e("version","$deviceVer-----$serviceVer")
        if(ver1 != null && ver2 != null && ver1.size == ver2.size){
            for (i in ver1.indices) {
                if (ver1[i].toInt() < ver2[i].toInt()) {
                    return true
                } else if (ver1[i].toInt() > ver2[i].toInt()) {
                    return false
                } else {
                    // Every part matched, so the versions are equal and no upgrade is due.
                    if (i + 1 > ver1.size - 1) {
                        return false
                    }
                }
            }
        }else if(ver1 != null && ver2 != null && ver1.size < ver2.size){
            for (i in ver1.indices) {
                if (ver1[i].toInt() < ver2[i].toInt()) {
                    return true
                } else if (ver1[i].toInt() > ver2[i].toInt()) {
                    return false
                } else {
                    if (i + 1 > ver1.size - 1) {
                        break
                    }
                }
            }
            // Device 1.2 against server 1.2.1 ties on the shared parts, then the server's third
            // part, 1, is above 0, so the result is true. Against 1.2.0 the result is false.
            for (index in 1..ver2.size-ver1.size){
                if (ver2[ver1.size + index-1].toInt() > 0) {
                    return true
                } else {
                    if (index == ver2.size - ver1.size) {
                        return false
                    }
                }
            }
        }else if(ver1 != null && ver2 != null && ver1.size > ver2.size){
            for (i in ver2.indices) {
                if (ver1[i].toInt() < ver2[i].toInt()) {
                    return true
                } else if (ver1[i].toInt() > ver2[i].toInt()) {
                    return false
                } else {
                    // Device 1.2.1 against server 1.2 ties on the shared parts and gives false.
                    if (i + 1 > ver2.size - 1) {
                        return false
                    }
                }
            }
        }
    }catch (e:Exception){
        e.printStackTrace()
    }
    return false
}
