/*
 * Receives download start, percentage progress, the completed path, or error text.
 */
package com.dallelor.smartwear.net

interface DownloadCallback {
    fun downloadError(err: String)
    fun downloadStart()
    fun downloadProgress(progress: Float)
    fun downloadCompleted(filePath: String)
}
