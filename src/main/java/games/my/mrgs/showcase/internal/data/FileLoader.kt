/*
 * Downloads a campaign's files in the background and checks each one against an MD5 before
 * reporting the outcome through a LoadCallback. The load functions only build a FileDownloadTask,
 * and the caller must start it. The task then walks the jobs in order. For each job, isDownloaded
 * uses a HEAD request to decide whether the local copy can be kept, and downloadFile fetches and
 * checks it if not. The expected hash is the server's ETag when readEtag accepts one, otherwise
 * the job's own hash. Because the shared etag field is refreshed per request, readEtag must run
 * before each comparison. The first non-OK status ends the run, and onPostExecute turns it into
 * exactly one callback.
 */
package games.my.mrgs.showcase.internal.data

import android.os.AsyncTask
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.MRGServiceImpl
import app.bitmap.WebUrlUtils
import cache.CampaignCache
import storage.FileStorage
import storage.IoUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

internal abstract class FileLoader {

    enum class LoadingStatus {
        OK, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST, BROKEN_FILE
    }

    /**
     * Exactly one of these is called per finished task, from notifyResult on the main thread,
     * keyed by the task's campaignId.
     */
    interface LoadCallback {

        fun onSuccess(campaignId: String)

        fun onError(campaignId: String, status: LoadingStatus)

        fun onCancel(campaignId: String)
    }

    /**
     * The hash is the fallback expected MD5, used only when the server sends no usable ETag. A
     * relative url is resolved against the host root in openConnection.
     */
    internal class DownloadJob(
        val url: String,
        val file: File,
        val hash: String?
    )

    internal class FileDownloadTask(
        private val campaignId: String,
        private val jobs: List<DownloadJob>,
        private val callback: LoadCallback,
        private val sslSocketFactory: SSLSocketFactory? = null
    ) : AsyncTask<Unit, Void?, LoadingStatus>() {

        @Volatile
        var totalBytes: Long = -1
            private set

        @Volatile
        var downloadedBytes: Long = -1
            private set

        /**
         * This is the index into jobs of the job being checked or downloaded. It stays -1 if jobs
         * is empty.
         */
        @Volatile
        var currentIndex: Int = -1
            private set

        val jobCount: Int = jobs.size

        /**
         * This holds the last ETag that passed MRGSUtils.isMd5. It is cleared at the start of
         * every readEtag, so one job's value never leaks into the next comparison.
         */
        private var etag: String? = null

        /**
         * Jobs run strictly in list order. A failure in job i leaves jobs after i untouched, and
         * an empty list returns OK at once.
         */
        override fun doInBackground(vararg params: Unit): LoadingStatus {
            val len = jobs.size
            for (i in 0 until len) {
                currentIndex = i
                val job = jobs[i]
                if (!isDownloaded(job)) {
                    val status = downloadFile(job)
                    if (status != LoadingStatus.OK) {
                        return status
                    }
                }
            }
            return LoadingStatus.OK
        }

        override fun onPostExecute(result: LoadingStatus) {
            notifyResult(result)
        }

        /**
         * Cancellation wins over the result. A run cancelled mid-download returns NO_CONNECTION,
         * but onCancel is reported instead.
         */
        protected fun notifyResult(result: LoadingStatus) {
            if (isCancelled) {
                callback.onCancel(campaignId)
            } else if (result === LoadingStatus.OK) {
                callback.onSuccess(campaignId)
            } else {
                callback.onError(campaignId, result)
            }
        }

        /**
         * Any status other than 200 yields INVALID_REQUEST before anything is written. Otherwise
         * the body replaces the file and is hashed from disk.
         */
        private fun downloadFile(job: DownloadJob): LoadingStatus {
            MRGSLog.d("$TAG started loading file from ${job.url} at ${job.file.absolutePath}")
            var connection: HttpURLConnection? = null
            try {
                connection = openConnection(job.url)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d(
                        "$TAG couldn't download ${job.url}, cause: code - ${connection.responseCode}, message - ${connection.responseMessage}")
                    return LoadingStatus.INVALID_REQUEST
                }

                readEtag(connection)
                downloadTo(connection, job.file)

                val actualHash = MRGSUtils.getFileHash(job.file.absolutePath)
                // The ETag is preferred, so a job's stale hash is ignored whenever the server
                // supplies a valid MD5.
                val expectedHash = if (etag.isNullOrEmpty()) job.hash else etag

                if (actualHash != expectedHash) {
                    MRGSLog.d("$TAG advert file broken cause: hash file not equals")
                    // Deleting the mismatched file means the next run's isDownloaded sees it as
                    // missing and fetches it again.
                    CampaignCache.markDownloadBroken(campaignId)
                    FileStorage.delete(job.file)
                    return LoadingStatus.BROKEN_FILE
                }

                // Store the verified hash next to the file
                if (!expectedHash.isNullOrEmpty()) {
                    File(job.file.parent, job.file.name + ".md5").writeText(expectedHash)
                }

                return LoadingStatus.OK

            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                return LoadingStatus.STORAGE_ERROR

            } catch (e: IOException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                FileStorage.delete(job.file)
                return LoadingStatus.NO_CONNECTION
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * A HEAD request fetches only the headers to get the ETag. Any failure, a non-200 code or
         * a mismatch returns false, which sends the job to downloadFile.
         */
        private fun isDownloaded(job: DownloadJob): Boolean {
            var connection: HttpURLConnection? = null
            try {
                if (!job.file.exists()) {
                    MRGSLog.d("$TAG advert is not exist for ${job.url} at path ${job.file.absolutePath}")
                    return false
                }

                connection = openConnection(job.url, method = "HEAD")
                MRGSLog.d("$TAG request hash by url: ${connection.url}")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d(
                        "$TAG couldn't request hash ${job.url}, cause: code - ${connection.responseCode}, message - ${connection.responseMessage}")
                    return false
                }

                readEtag(connection)

                val actualHash = MRGSUtils.getFileHash(job.file.absolutePath)
                val expectedHash = if (etag.isNullOrEmpty()) job.hash else etag

                return if (actualHash == expectedHash) {
                    MRGSLog.d("$TAG skip download advert cause it's already downloaded and hash file equals")
                    true
                } else {
                    MRGSLog.d("$TAG advert file is broken cause: local hash file not equals")
                    // A mismatch of an existing local copy uses markBroken, whereas a freshly
                    // downloaded mismatch uses markDownloadBroken.
                    CampaignCache.markBroken(campaignId)
                    FileStorage.delete(job.file)
                    false
                }
            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
            } catch (e: IOException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
            } finally {
                connection?.disconnect()
            }

            return false
        }

        private fun readEtag(connection: HttpURLConnection) {
            // Save ETag (md5) header if it exists
            etag = null
            // removeSurrounding strips the quotes only when both ends have one, so "value" in
            // quotes becomes value, while an unquoted header is kept as is.
            var md5 = connection.getHeaderField("ETag")?.removeSurrounding("\"") // cut quotes
            MRGSLog.d("$TAG ${"ETag"}: $md5")
            if (md5.isNullOrEmpty()) { // sometime it may be null
                MRGSLog.d("$TAG couldn't extract hash cause ETag is null")
            } else if (MRGSUtils.isMd5(md5)) {
                etag = md5
            } else {
                MRGSLog.d("$TAG ETag is not an md5 and won't be used")
            }
        }

        /**
         * FileOutputStream truncates any existing file. Data is copied in 1 KB chunks, with
         * downloadedBytes updated after each read.
         */
        private fun downloadTo(connection: HttpURLConnection, file: File) {
            file.parentFile?.mkdirs()

            var bytesReaded: Int
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            downloadedBytes = 0

            // -1 when the server sends no usable content length
            totalBytes = connection.getHeaderField("content-length")?.toLongOrNull() ?: -1L

            try {
                inputStream = connection.inputStream
                outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                while (inputStream.read(buffer).also { bytesReaded = it } != -1) {
                    // Throwing here makes cancellation take the IOException path in downloadFile
                    // instead of returning a half-written file as complete.
                    if (isCancelled) throw IOException("Task was canceled")

                    downloadedBytes += bytesReaded
                    outputStream.write(buffer, 0, bytesReaded)
                }
                outputStream.flush()

            } finally {
                // The output is closed before the input, and both are closed in finally so the
                // file handle is released even when a read or a cancellation throws.
                IoUtils.close(outputStream)
                IoUtils.close(inputStream)
            }
        }

        @Throws(IOException::class)
        private fun openConnection(path: String, method: String? = null): HttpURLConnection {
            val service = MRGService.getInstance() as MRGServiceImpl
            val url = if (WebUrlUtils.isWebUrl(path)) {
                URL(path)
            } else {
                URL(service.hostConfig.rootUrl + path)
            }

            val connection = url.openConnection()
            if (connection is HttpsURLConnection && sslSocketFactory != null) {
                connection.sslSocketFactory = sslSocketFactory
            }

            return connection.apply {
                if (!method.isNullOrEmpty()) (this as HttpURLConnection).requestMethod = method
            } as HttpURLConnection
        }

    }

    companion object {

        private val TAG: String = FileLoader::class.java.name

        @JvmStatic
        fun load(campaignId: String, job: DownloadJob, callback: LoadCallback): FileDownloadTask {
            return load(campaignId, listOf(job), callback)
        }

        /**
         * The task is returned unstarted and without a custom SSLSocketFactory, so the default is
         * used.
         */
        fun load(campaignId: String, jobs: List<DownloadJob>, callback: LoadCallback): FileDownloadTask {
            return FileDownloadTask(campaignId, jobs, callback)
        }
    }
}
