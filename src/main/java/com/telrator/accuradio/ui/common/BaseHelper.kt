/*
 * Starts the player screen and sends launch analytics for BaseActivity and BaseFragment.
 * openPlayer first resets SongStatusHelper and writes the new channel into it, then starts
 * PlayerActivity. The intent carries only the brand values and the first artist, so the channel
 * id, name and ban flag are held only by SongStatusHelper.
 */
package com.telrator.accuradio.ui.common

import android.content.Context
import android.content.Intent
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.ui.player.PlayerActivity

class BaseHelper(val context: Context, val applicationContext: Context) {
    fun openPlayer(id: String?, brandGroup : ParamEnum, brandParam : String, name : String?, original_id: String?, ando_id : Int?, disable_bans : Boolean?,
                   changeChannel : Boolean = true, first_artist: String? = null) {
        val ssh = SongStatusHelper(context)
        // Clearing first drops the previous channel's state before the new channel is written.
        ssh.clear()
        ssh.setCurrentChannel(name , id,original_id, disable_bans, ando_id)
        ssh.setChannelChange(changeChannel)


        val intent = Intent(applicationContext, PlayerActivity::class.java)
        intent.putExtra("brandGroup", brandGroup.toString())
        intent.putExtra("brandParam", brandParam)
        intent.putExtra("first_artist", first_artist)
        context.startActivity(intent)
    }

    /**
     * Sends two events with the same label on every call; a null name becomes the text "null"
     * through toString.
     */
    fun sendTrackerPlayerLaunch(mTracker: Tracker, name: String?) {
        // analytics - player launch
        mTracker.send(
            HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("player_launch")
                .setLabel(name.toString())
                .build()
        )
        // analytics - my channel player launch
        mTracker.send(
            HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("my_channel_launch")
                .setLabel(name.toString())
                .build()
        )
    }
}
