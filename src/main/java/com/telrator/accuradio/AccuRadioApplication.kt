/*
 * Holds process-wide app state. On each start it resets the stored song, previous-song and channel
 * data and starts the track counter. It lazily creates one analytics tracker and runs a single
 * sleep timer: setTimer cancels any earlier timer, then schedules the runnable on a fresh
 * one-thread pool, getTimer reads the remaining delay, and cancelTimer tears both down.
 */
package com.telrator.accuradio

import android.content.Intent
import androidx.multidex.MultiDexApplication
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.communication.TrackHistoryHelper
import com.telrator.accuradio.service.MusicService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class AccuRadioApplication : MultiDexApplication() {
    private var tracker: Tracker? = null
    private var scheduler: ScheduledExecutorService? = null
    var scheduledFuture: ScheduledFuture<*>? = null
    private val songHelper by lazy { SongStatusHelper(applicationContext) }

    override fun onCreate() {
        super.onCreate()

        songHelper.clear()
        songHelper.clearPrevSong()
        songHelper.clearChannelInformation()
        TrackHistoryHelper(applicationContext).startTrackCount()
    }

    val defaultTracker: Tracker?
        @Synchronized get() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X")
        }
        return tracker
    }

    fun setTimer(mins: Long) {
        // Cancelling first keeps at most one pending timer and pool, so setTimer(30) followed by
        // setTimer(10) leaves only the 10-minute timer.
        cancelTimer()
        scheduler = Executors.newScheduledThreadPool(1)
        scheduledFuture = scheduler?.schedule(runnable, mins, TimeUnit.MINUTES)
    }

    fun getTimer(): Long {
        // Gives -1 when no timer is set; right after setTimer(30) this is about 1,800,000.
        return scheduledFuture?.getDelay(TimeUnit.MILLISECONDS) ?: -1L
    }

    fun cancelTimer() {
        scheduledFuture?.let { it.cancel(false) }
        scheduledFuture = null
        scheduler?.let { it.shutdownNow() }
        scheduler = null
    }

    // Sleep timer action: stops playback, flags it and ends the process
    private val runnable = Runnable {
        val intent = Intent(this, MusicService::class.java)
        this.stopService(intent)
        songHelper.setTimerKilledPlayerFlag(true)
        exitProcess(0)
    }
}
