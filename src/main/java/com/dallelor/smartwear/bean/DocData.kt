package com.dallelor.smartwear.bean

import java.io.Serializable

/**
 * android_FAQ is the address of the FAQ PDF.
 */
data class DocData(val android_FAQ: String?) : Serializable
