package com.dallelor.smartwear.ui.realsil

/**
 * These are private to this file, so they may share names with FirmwareUpdateActivity.
 */
private const val MSG_CONNECTING_DEVICE = 7

// ui处理
private const val MSG_OTA_START_FAILED = 1
private const val MSG_OTA_INIT_OK = 2
private const val MSG_OTA_PREPARED = 3
private const val MSG_OTA_PROGRESS_CHANGE = 4
private const val MSG_TARGET_INFO_CHANGED = 6
private const val DOWNLOADERRORS = 8
private const val DOWNLOADING = 9
private const val DOWNLOADED = 16
private const val UPDATE_PROGRESS = 17
