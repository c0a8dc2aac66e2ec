package com.dallelor.smartwear.bean

import java.io.Serializable

/**
 * Test firmware list: file names to pick from, each downloaded from downLoadUrl + name.
 */
data class VersionBeanTest(val firmName: Array<String>, val downLoadUrl: String) : Serializable
