/*
 * Downloads a file from a given URL into the app's external files directory and reports each stage
 * through an optional DownloadCallback. downFile stores the URL, enqueues the streaming
 * downloadFile call and signals start. Back receives the result and, when there is a body, runs
 * saveFile through threadExecute. saveFile copies the body into the file from getFile in 1024-byte
 * chunks, reporting percentage progress and then the absolute path. getFile reads the url field
 * when saving starts, so the file is named after the URL last passed to downFile.
 */
package com.dallelor.smartwear.net

import android.content.Context

import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.threadExecute

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadApkTask(val context: Context, private val callback: DownloadCallback?) {
    private var url = ""
    private var service: NetService? = HttpClientManager.getInstance(null).getClient().createService(NetService::class.java)
    fun downFile(url: String) {
        this.url = url
        // With a null service no request is sent, yet downloadStart still fires.
        val call = service?.downloadFile(url)
        call?.enqueue(Back())
        callback?.downloadStart()
    }

    inner class Back : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                e("DownloadApkTask", "服务连接成功，开始下载文件")
                val body = response.body()
                if (body != null) {
                    // Exceptions escaping saveFile, such as from getFile or from opening the
                    // output stream, close the body here and are reported as error text.
                    threadExecute { try { saveFile(body) } catch (e: Exception) { body.close(); callback?.downloadError(e.toString()) } }
                } else {
                    callback?.downloadError("")
                }
            } else {
                // Both a missing body and a non-2xx status report an error with no detail, unlike
                // DownloadTask, which sends the status code.
                callback?.downloadError("")
                e("DownloadApkTask", "服务连接失败")
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback?.downloadError(t.toString())
        }
    }

    private fun saveFile(body: ResponseBody) {
        val contentLength = body.contentLength()
        val file = getFile()
        val inputStream = body.byteStream()
        val fileOutputStream = FileOutputStream(file)
        try {
            val bytes = ByteArray(1024)
            var total = 0f
            var length = 0
            while (inputStream.read(bytes).also { length = it } != -1) {
                fileOutputStream.write(bytes, 0, length)
                total += length
                // With contentLength 2048, the first full read gives total 1024 and percent 50; an
                // unknown length of -1 reports no progress because of the check that follows.
                val percent = total / contentLength * 100
                if (contentLength > 0) callback?.downloadProgress(percent)
            }
            fileOutputStream.flush()
            val filePath = file.absolutePath
            callback?.downloadCompleted(filePath)
        } catch (e: Exception) {
            callback?.downloadError(e.toString())
        } finally {
            inputStream.close()
            fileOutputStream.close()
        }
    }

    private fun getFile(): File {
        val parentPath = context.getExternalFilesDir(null)
        if (parentPath != null && !parentPath.exists()) parentPath.mkdirs()
        var index = -1
        // For a URL ending in /apk/app.apk the name is app.apk; with no slash the whole URL
        // becomes the name.
        for (i in url.length - 1 downTo 0) {
            if (url[i] == '/') {
                index = i
                break
            }
        }
        val fileName = url.substring(index + 1)

        val file = File(parentPath, fileName)

        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }
}
