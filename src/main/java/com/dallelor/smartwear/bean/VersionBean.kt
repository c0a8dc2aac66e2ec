package com.dallelor.smartwear.bean

import java.io.Serializable

/**
 * Latest firmware for a device type: version, file size text, download address and the release
 * notes per language.
 */
data class VersionBean(
    val version: String,
    val size: String,
    val downUrl: String,
    val updateinfo: String,
    val updateinfo_zh: String,
    val updateinfo_zh_Hant: String,
    val updateinfo_ja: String,
    val updateinfo_ko: String,
    val updateinfo_fr: String,
    val updateinfo_es: String,
    val updateinfo_de: String,
    val updateinfo_ru: String,
    val updateinfo_pt: String
) : Serializable
