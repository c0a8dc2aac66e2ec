package com.dallelor.smartwear.utils

import android.content.Context

object CacheDataManager {
    /**
     * Deletes the contents of the internal and external cache folders; true when all went.
     */
    fun clearAllCache(context: Context?): Boolean {
        var ok = true
        listOf(context?.cacheDir, context?.externalCacheDir).forEach { dir ->
            dir?.listFiles()?.forEach { if (!it.deleteRecursively()) ok = false }
        }
        return ok
    }
}
