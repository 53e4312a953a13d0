/*
 * Downloads a URL into a local file as a WorkManager job, reading the source and target from the
 * worker's input data under the companion's keys. On the IO dispatcher it opens an HTTP
 * connection, copies the body to the file in 4 KiB chunks and publishes progress as work data
 * carrying bytes so far, the expected length and a status string. Observers see an opening report,
 * a report roughly every 100 KiB, and then either a cancel report or a finish report. Returns
 * success only after the whole body is written.
 */
package com.ad.core.podcast.internal

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadWorker(appContext: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Without either input key the work fails at once, before any network access.
        val fileUrl = inputData.getString(FROM_URL) ?: return Result.failure()
        val fileToSave = inputData.getString(TO_FILE) ?: return Result.failure()
        // Socket and file reads block, so the copy runs on the IO dispatcher rather than the
        // worker's default context.
        return withContext(Dispatchers.IO) {
            val url = URL(fileUrl)
            try {
                val connection =
                    URLConnectionInstrumentation.openConnection(url.openConnection()) as HttpURLConnection
                connection.connect()

                // The header length is an Int that HttpURLConnection gives as -1 when the server
                // sends none; every report passes it on as a Long.
                val fileLength = connection.contentLength;
                // Any status other than 200 fails before the target is opened, so an existing file
                // there is not truncated.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext Result.failure();
                }

                // download the file
                BufferedInputStream(connection.getInputStream()).use { input ->
                    FileOutputStream(fileToSave, false).use { output ->
                        var total: Long = 0
                        // total counts every byte written, while counter counts only the bytes
                        // since the last progress report.
                        var counter: Long = 0
                        var status = STATUS_SUCCESS
                        // Reports 0 bytes before the first read, so observers get the length
                        // before any data arrives.
                        setProgress(
                            workDataOf(
                                DOWNLOADED to 0,
                                FILE_LENGTH to fileLength.toLong(),
                                STATUS to status
                            )
                        )

                        val data = ByteArray(4096)
                        var count: Int
                        // read returns -1 at end of stream; the also block stores each chunk's
                        // size in count.
                        while (input.read(data, 0, data.size).also { count = it } != -1) {
                            total += count.toLong();
                            counter += count.toLong()

                            output.write(data, 0, count);
                            // The stop check runs after the write, so the last chunk read is
                            // already in the file and counted in total. A stopped download ends
                            // here with its cancel status, never reported finished.
                            if (isStopped) {
                                status = STATUS_CANCEL
                                setProgress(
                                    workDataOf(
                                        DOWNLOADED to total,
                                        FILE_LENGTH to fileLength.toLong(),
                                        STATUS to status
                                    )
                                )
                                return@withContext Result.failure()
                            }

                            // publish progress every 100 KiB
                            if (counter >= 100 * 1024) {
                                status = STATUS_SUCCESS
                                // Subtracting keeps the overshoot: 26 full chunks give 106496
                                // bytes, one report, and 4096 bytes carried toward the next.
                                counter -= 100 * 1024;
                                setProgress(
                                    workDataOf(
                                        DOWNLOADED to total,
                                        FILE_LENGTH to fileLength.toLong(),
                                        STATUS to status
                                    )
                                )
                            }
                        }
                        output.flush()
                    }
                }

                // The finish report gives the header length as the downloaded size, not the
                // counted total.
                setProgress(
                    workDataOf(
                        DOWNLOADED to fileLength.toLong(),
                        FILE_LENGTH to fileLength.toLong(),
                        STATUS to STATUS_FINISH
                    )
                )

                connection.disconnect();
                Result.success()
            } catch (e: Exception) {
                // Errors while connecting, reading or writing, or a connection that is not HTTP,
                // end as failure without any error progress report.
                Result.failure()
            }
        }
    }

    companion object {
        /**
         * Input keys; the keys below name the progress fields, and the status constants are their
         * values.
         */
        const val FROM_URL = "from"
        const val TO_FILE = "to"
        const val DOWNLOADED = "total"
        const val FILE_LENGTH = "fileLength"
        const val STATUS = "status"

        const val STATUS_SUCCESS = "success"
        const val STATUS_FINISH = "finish"
        const val STATUS_CANCEL = "cancel"
        const val STATUS_ERROR = "error"
        const val ERROR = "error"

        const val TAG = "DownloadWorker"
    }
}
