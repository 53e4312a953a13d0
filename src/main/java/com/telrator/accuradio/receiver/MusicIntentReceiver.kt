/*
 * Receives broadcasts and compares each incoming action with the system headset-plug action; the
 * context parameter may be null here.
 */
package com.telrator.accuradio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MusicIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == "android.intent.action.HEADSET_PLUG") {
        }
    }
}
