/*
 * Pairs an Int volume level with a name string and can go through Java serialization.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable

data class RealsilVolumeBean(
    val volumeLevel: Int,
    val volumeName: String
):Serializable
