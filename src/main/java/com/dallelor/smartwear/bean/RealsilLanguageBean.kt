/*
 * Pairs a bud byte with an Int languageName and can go through Java serialization.
 */
package com.dallelor.smartwear.bean

import java.io.Serializable

data class RealsilLanguageBean(
    val bud: Byte,
    val languageName: Int
):Serializable
