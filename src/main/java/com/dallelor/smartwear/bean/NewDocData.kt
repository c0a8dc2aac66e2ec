package com.dallelor.smartwear.bean

import java.io.Serializable

/**
 * android_FAQ is the address of the FAQ PDF.
 */
data class NewDocData(val android_FAQ: String?) : Serializable
