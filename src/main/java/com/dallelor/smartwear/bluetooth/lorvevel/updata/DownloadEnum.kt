package com.dallelor.smartwear.bluetooth.lorvevel.updata

/**
 * Download progress: in progress, finished successfully, or failed.
 */
enum class DownloadEnum {
    DOWNLOADING,	// 正在下载
    DOWNLOADED,	// 下载成功
    DOWNLOADERRORS	// 下载失败
}
