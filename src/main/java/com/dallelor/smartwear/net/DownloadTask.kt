/*
 * Downloads a file the same way as DownloadApkTask, but reports HTTP failures as the status code
 * and handles the saved file according to device type. After the copy is flushed, a coroutine on
 * Dispatchers.IO takes the first value of context.getDevType(). For DevType.t10m and DevType.t10p
 * the file is extracted into its own directory by unZipSelectedFile; for other types completion
 * reports the downloaded file's path. isInsideFolder drops archive entries that would resolve
 * outside that directory.
 */
package com.dallelor.smartwear.net

import android.content.Context

import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.threadExecute

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.zip.ZipFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadTask(val context: Context, private val callback: DownloadCallback?) {
    private var url = ""
    private var service: NetService? = HttpClientManager.getInstance(null).getClient().createService(NetService::class.java)
    fun downFile(url: String) {
        this.url = url
        val call = service?.downloadFile(url)
        call?.enqueue(Back())
        callback?.downloadStart()
    }

    inner class Back : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                e("DownloadTask", "服务连接成功，开始下载文件")
                val body = response.body()
                if (body != null) {
                    threadExecute { try { saveFile(body) } catch (e: Exception) { body.close(); callback?.downloadError(e.toString()) } }
                } else {
                    // A successful response without a body and a non-2xx response both send the
                    // numeric status code as the error text.
                    callback?.downloadError(response.code().toString())
                }
            } else {
                e("DownloadTask", "服务连接失败")
                callback?.downloadError(response.code().toString())
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback?.downloadError(t.toString())
        }
    }

    private fun saveFile(body: ResponseBody) {
        // contentLength is -1 when the server gives no length, and the check below then suppresses
        // progress; with 4096 bytes, the first 1024-byte read reports 25.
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
                val percent = total / contentLength * 100
                if (contentLength > 0) callback?.downloadProgress(percent)
            }
            fileOutputStream.flush()
            // launch returns at once, so the finally block closes the streams while the coroutine
            // runs; unzipping reopens the file by path through ZipFile.
            CoroutineScope(Dispatchers.IO).launch {
                val devType = context.getDevType().first()
                //设备类型为2或5时，下载的文件需要先解压
                if (devType == DevType.t10m || devType == DevType.t10p) {
                    unZipSelectedFile(file, file.parent)
                } else {
                    callback?.downloadCompleted(file.absolutePath)
                }
            }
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
        for (i in url.length - 1 downTo 0) {
            if (url[i] == '/') {
                index = i
                break
            }
        }
        val fileName = url.substring(index + 1)

        val file = File(parentPath, fileName)

        // An existing file is kept here, but FileOutputStream opens it without append, so its
        // earlier contents are overwritten.
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * Extracts every file entry of zipFile into folderPath, replacing files of the same name and
     * creating missing parent directories, and returns the files it wrote. Any exception is
     * printed and reported through downloadError, and the list then holds only what was written
     * before the exception.
     */
    private fun unZipSelectedFile(zipFile: File, folderPath: String): ArrayList<File> {
        val files = arrayListOf<File>()
        try {
            File(folderPath).run {
                if (!exists()) mkdirs()
            }
            val zip = ZipFile(zipFile)
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val filePathStr = "${folderPath}${File.separator}${entry.name}"
                val file = File(filePathStr)
                // An entry named ../x resolves above folderPath and is skipped.
                if (!isInsideFolder(file, folderPath)) {
                    continue
                }
                val inputStream = zip.getInputStream(entry)
                if (entry.isDirectory) {
                    continue
                }
                // A same-named file is deleted so the next block recreates it, together with any
                // missing parent directories, before the copy.
                if (file.exists()) {
                    file.delete()
                }
                if (!file.exists()) {
                    val dir = File(file.parent!!)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    file.createNewFile()
                }
                val fileOutputStream = FileOutputStream(file)

                val bytes = ByteArray(1024)
                var length = 0
                while (inputStream.read(bytes).also { length = it } != -1) {
                    fileOutputStream.write(bytes, 0, length)
                }
                inputStream.close()
                fileOutputStream.close()
                files.add(file)
            }
            // Completion reports the parent of the first extracted file, which is a subfolder when
            // that entry is nested: a/b.bin gives folderPath/a. With no file entries and no
            // exception, neither callback fires.
            if (files.size > 0) {
                callback?.downloadCompleted(files[0].parent!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.downloadError(e.toString())
        }
        return files
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first; with base /data/f,
     * /data/f/x passes while /data/fx fails because the separator is required.
     */
    private fun isInsideFolder(file: File, folderPath: String): Boolean {
        val base = File(folderPath).canonicalPath
        val target = file.canonicalPath
        return target == base || target.startsWith(base + File.separator)
    }
}
