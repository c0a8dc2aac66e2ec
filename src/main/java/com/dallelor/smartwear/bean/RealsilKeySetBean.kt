/*
 * Keeps bud, scenario and click type as fixed bytes, and only mmi can be reassigned later.
 */
package com.dallelor.smartwear.bean

data class RealsilKeySetBean(
    val bud: Byte,
    val scenario: Byte,
    val clickType: Byte,
    var mmi: Byte
)
