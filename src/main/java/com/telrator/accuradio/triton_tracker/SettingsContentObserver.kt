package com.telrator.accuradio.triton_tracker

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

/**
 * Watches the music volume: the tracking session stops when it is turned down to 0, and starts
 * again when it is turned up while music plays.
 */
class SettingsContentObserver(context: Context, handler: Handler, private val tritonTracker: TritonTracker) :
    ContentObserver(handler) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    override fun onChange(selfChange: Boolean) {
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume == 0 && previousVolume != 0) tritonTracker.stopSession()
        else if (volume != 0 && previousVolume == 0 && audioManager.isMusicActive) tritonTracker.startSession()
        previousVolume = volume
    }
}
