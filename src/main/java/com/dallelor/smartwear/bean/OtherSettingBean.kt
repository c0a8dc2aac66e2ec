/*
 * Pairs a name with an on/off flag, and both fields can be reassigned after construction.
 */
package com.dallelor.smartwear.bean

data class OtherSettingBean(
    var name: String,
    var isOpen: Boolean
)
