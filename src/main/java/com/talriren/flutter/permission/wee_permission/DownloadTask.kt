/*
 * Streams one HTTP resource into a file under the given folder, reporting percentages and a final
 * success flag through the two suspend callbacks. download() runs the whole transfer, while
 * cancel() may come from another thread: it sets a volatile flag that is checked between reads and
 * disconnects the stored connection. Tasks compare and hash by url alone.
 */
package com.talriren.flutter.permission.wee_permission

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(
    val url: String,
    val folderSave: String,
    val fileName: String,
    val progress: suspend (progress: Double) -> Unit,
    val result: suspend (isSuccess: Boolean, url: String) -> Unit
) {
    var connection: HttpURLConnection? = null
    /**
     * Written by cancel() and read by the download loop, so volatile keeps the write visible
     * across threads.
     */
    @Volatile var cancel: Boolean = false

    //取消下载
    fun cancel() {
        cancel = true
        connection?.disconnect()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> {
                true
            }

            other?.javaClass != DownloadTask::class.java -> {
                false
            }

            else -> {
                // Folder and file name are ignored, so two tasks for one url are equal in sets and
                // maps.
                url == (other as DownloadTask).url
            }
        }
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

    suspend fun download() {
        // An existing file is deleted rather than truncated, and FileOutputStream below creates it
        // again.
        val file = File(folderSave, fileName).also {
            if (!it.exists()) {
                it.createNewFile()
            } else {
                it.delete()
            }
        }
        var fos: FileOutputStream? = null
        var inputStream: InputStream? = null
        try {
            val httpConnection = URL(url).openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.connect()
            // Any status other than 200, including other 2xx codes, is reported as failure before
            // any body is read.
            if (httpConnection.responseCode != HttpURLConnection.HTTP_OK) {
                httpConnection.disconnect()
                result(false, url)
                return
            }
            val fileLength = httpConnection.contentLength
            inputStream = httpConnection.inputStream
            fos = FileOutputStream(file)
            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            var lastProgressTime = System.currentTimeMillis()

            // progress is reported at most every 200 ms
            while (inputStream.read(data).also { count = it } != -1 && !cancel) {
                total += count
                // contentLength is -1 when no length is sent, so no progress is reported then.
                if (fileLength > 0 &&
                    System.currentTimeMillis() - lastProgressTime >= 200
                ) {
                    lastProgressTime = System.currentTimeMillis()
                    // For example, 1,000,000 of 4,000,000 bytes reports 25.0.
                    progress(total * 100.0 / fileLength)
                }
                fos.write(data, 0, count)
            }
            fos.close()
            inputStream.close()
            httpConnection.disconnect()

            // A cancelled download reports no result at all, neither success nor failure, and its
            // partial file is deleted.
            if (!cancel)
                result(true, url)
            else file.delete()
        } catch (e: Exception) {
            // Cleanup errors are swallowed so that the failure result is still sent.
            try {
                fos?.close()
                inputStream?.close()
                file.delete()
            } catch (e1: IOException) {
            }
            // connection stays null if the failure happened before it was stored.
            connection?.disconnect()
            result(false, url)
        }

    }
}
