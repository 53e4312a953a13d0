/*
 * Turns media session transport callbacks into in-process broadcasts. Play, pause and skip-to-next
 * each send a LocalBroadcastManager intent with a fixed player-command action and log the call, so
 * whichever component registers for those actions does the actual playback work.
 */
package com.telrator.accuradio.receiver

import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MediaButtonCallback(
    private val localBroadcastManager: LocalBroadcastManager
) : MediaSessionCompat.Callback() {
    override fun onPlay() {
        super.onPlay()
        val localIntent = Intent("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_PLAY")
        localBroadcastManager.sendBroadcast(localIntent)
        Log.i(javaClass.name, "onPlay")
    }

    /**
     * Pause is mapped to the STOP command action, not to a pause action, so listeners cannot tell
     * a pause from a stop.
     */
    override fun onPause() {
        super.onPause()
        val localIntent = Intent("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_STOP")
        localBroadcastManager.sendBroadcast(localIntent)
        Log.i(javaClass.name, "onPause")
    }

    override fun onSkipToNext() {
        val localIntent = Intent("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_NEXT")
        localBroadcastManager.sendBroadcast(localIntent)
        Log.i(javaClass.name, "onSkipToNext")
    }
}
