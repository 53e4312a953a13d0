/*
 * Receives broadcasts carrying the stop, skip or resume player-command actions and re-sends a new
 * intent with the same action through LocalBroadcastManager, so receivers registered inside the
 * app process get it. A null action, or any other action, leads to no broadcast at all.
 */
package com.telrator.accuradio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MediaButtonIntentReceiver : BroadcastReceiver() {
    /**
     * Public and nullable, and it stays null until the first onReceive runs.
     */
    var localBroadcastManager: LocalBroadcastManager? = null

    override fun onReceive(context: Context, intent: Intent) {
        val keyEvent: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        val action: String? = intent.action
        Log.d(TAG, "onReceive called")

        // The manager is looked up again on every broadcast from the receiving context, which
        // replaces whatever the field held before.
        localBroadcastManager = LocalBroadcastManager.getInstance(context)

        action?.let {
            when (action) {
                "com.telrator.accuradio.playercommand.STOP_PLAYBACK" -> {
                    val stopIntent = Intent("com.telrator.accuradio.playercommand.STOP_PLAYBACK")
                    localBroadcastManager?.sendBroadcast(stopIntent)
                    // The abort only takes effect for ordered broadcasts; it keeps lower-priority
                    // receivers from also handling the same command.
                    if (isOrderedBroadcast) {
                        abortBroadcast()
                    }
                }

                "com.telrator.accuradio.playercommand.SKIP_PLAYBACK" -> {
                    localBroadcastManager?.sendBroadcast(Intent("com.telrator.accuradio.playercommand.SKIP_PLAYBACK"))
                    if (isOrderedBroadcast) {
                        abortBroadcast()
                    }
                }

                "com.telrator.accuradio.playercommand.RESUME_PLAYBACK" -> {
                    localBroadcastManager?.sendBroadcast(Intent("com.telrator.accuradio.playercommand.RESUME_PLAYBACK"))
                    if (isOrderedBroadcast) {
                        abortBroadcast()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "Media Receiver"
    }
}
