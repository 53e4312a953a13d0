/*
 * Runs the download worker with hand-built WorkManager parameters against the local radio service,
 * then checks its result, the written file and the progress it reports. Each test goes through
 * run, which hands the worker a URL and a target file and records every progress update in
 * progress. The URL built from AppHost.server starts the service on first use.
 */
package com.ad.core.podcast.internal

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.telrator.accuradio.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** The download worker run as WorkManager runs it, fetching from the local radio service. */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    /**
     * JUnit builds a new instance for each test, so each test sees only its own worker's updates.
     */
    private val progress = mutableListOf<Data>()
    private val file = File(RuntimeEnvironment.getApplication().cacheDir, "download.wav")

    private fun run(url: String): ListenableWorker.Result {
        val executor = Executors.newSingleThreadExecutor()
        // Both updaters hand back an already completed future, so a worker awaiting its update
        // goes on at once.
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(UUID.randomUUID(), workDataOf(DownloadWorker.FROM_URL to url, DownloadWorker.TO_FILE to file.path),
            emptyList(), WorkerParameters.RuntimeExtras(), 0, executor, WorkManagerTaskExecutor(executor),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, data -> progress += data; done() }, { _, _, _ -> done() })
        // doWork is called directly on the test thread, with no WorkManager scheduling.
        return runBlocking { DownloadWorker(RuntimeEnvironment.getApplication(), params).doWork() }
    }

    @Test
    fun downloadsTheFileReportingProgress() {
        assertEquals(ListenableWorker.Result.success(), run("${AppHost.server.url()}/media/tide-3.wav"))
        val served = File("stubs/server/media/tide-3.wav").readBytes()
        assertArrayEquals(served, file.readBytes())
        // The first update carries the success status with nothing downloaded yet.
        assertEquals(DownloadWorker.STATUS_SUCCESS to 0, progress.first().getString(DownloadWorker.STATUS) to progress.first().getInt(DownloadWorker.DOWNLOADED, -1))
        val last = progress.last()
        // The last update carries the finish status, with the downloaded count and the file length
        // both equal to the served file's size.
        assertEquals(listOf(DownloadWorker.STATUS_FINISH, served.size.toLong(), served.size.toLong()),
            listOf(last.getString(DownloadWorker.STATUS), last.getLong(DownloadWorker.DOWNLOADED, -1), last.getLong(DownloadWorker.FILE_LENGTH, -1)))
    }

    @Test
    fun failsOnAnAnswerOtherThanOk() {
        assertEquals(ListenableWorker.Result.failure(), run("${AppHost.server.url()}/media/none.wav"))
        // A missing file fails before any progress is reported.
        assertEquals(emptyList<Data>(), progress)
    }
}
