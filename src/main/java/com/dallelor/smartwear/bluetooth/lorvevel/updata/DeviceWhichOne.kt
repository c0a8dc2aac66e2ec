/*
 * Closed set of three singleton cases, usable in exhaustive when expressions.
 */
package com.dallelor.smartwear.bluetooth.lorvevel.updata

// 表示单双耳的密封类
sealed class DeviceWhichOne {
    object Left : DeviceWhichOne()
    object Right : DeviceWhichOne()
    object Double : DeviceWhichOne()
}
