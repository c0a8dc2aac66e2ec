package com.dallelor.smartwear.ui.realsil

// ui处理
private const val MSG_OTA_START_FAILED = 1
/**
 * File-private codes for UI messages, and each must differ from the others here.
 */
private const val MSG_OTA_INIT_OK = 2
private const val MSG_OTA_PREPARED = 3
private const val MSG_OTA_PROGRESS_CHANGE = 4
private const val MSG_TARGET_INFO_CHANGED = 6
private const val MSG_CONNECTING_DEVICE = 7
private const val DOWNLOADERRORS = 8
private const val DOWNLOADING = 9
private const val DOWNLOADED = 16
private const val UPDATE_PROGRESS = 17
