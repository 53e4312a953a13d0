/*
 * Routes player command broadcasts to MusicService by action string, reading and changing the
 * service's shared state directly: songStatusHelper, playerQueue, currentTrack and notification.
 * Actions it does not list fall through the when and do nothing.
 */
package com.telrator.accuradio.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.telrator.accuradio.communication.TrackEndingStatus
import com.telrator.accuradio.enum_.TrackType

class MusicServiceReceiver(private val service: MusicService) : BroadcastReceiver() {

    /**
     * Receives player command broadcasts and runs the matching handler of [service].
     *
     * Skip and media key commands are ignored while an ad or a sweeper track is playing.
     */
    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {
            "com.telrator.accuradio.playercommand.STOP_PLAYBACK" -> service.stopPlayBackClickListener()
            "com.telrator.accuradio.playercommand.RESUME_PLAYBACK" -> service.resumeMusicClickListener()

            "com.telrator.accuradio.playercommand.CLOSE_PLAYER" -> {
                // The current song is stored as the previous one before the history request and
                // cleared only after it, so the request runs while it is in place.
                service.songStatusHelper.putPreviousSong(service.songStatusHelper.getSong())
                service.trackHistoryHelper.setEndingStatus(TrackEndingStatus.sess)
                service.requestTrackHistory("no_song")
                service.songStatusHelper.clearPrevSong()
            }
            "com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION" -> {
                service.apply {
                    notification = intent.getParcelableExtra("notification")
                    setNotificationState(true)
                    // The lambda reads service.notification when it fires, not now. If another
                    // broadcast replaces the notification within the 5000 ms, the skip button is
                    // restored on the newer one.
                    notificationBuilder.skipVisible(notification, false)
                    // show the skip button again after a short delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        notificationBuilder.skipVisible(notification, true)
                    }, 5000)
                }
            }

            "com.telrator.accuradio.playercommand.SKIP_PLAYBACK" -> {
                // A return here leaves onReceive entirely. The ad check comes first, so a sweeper
                // check never runs during an ad.
                if (service.isAdPlaying) return
                if(service.currentTrack?.trackType == TrackType.Sweeper) return//not skip the sweeper track

                service.skipClickListener()
            }
            "com.telrator.accuradio.playercommand.NEW_PLAYLIST" -> {
                service.apply {
                    songStatusHelper.putPreviousSong(songStatusHelper.getSong())
                    // A null playlist counts as 0. For example, with originalSizeOfPlaylist 20, 5
                    // tracks in playList and 3 queued, 20 - 5 - 3 = 12 tracks are requested.
                    var nextPlaylistSize = originalSizeOfPlaylist.minus(serverRequest.playList.value?.size?: 0)
                    nextPlaylistSize = (nextPlaylistSize.minus(playerQueue.size))
                    // This must run after the size is read, or playerQueue.size would already be
                    // 0.
                    playerQueue.removeAll(playerQueue)
                    songStatusHelper.clear()
                    currentTrack = null

                    // LOADING is broadcast before loadPlayList is called, so listeners hear it
                    // before the new playlist request starts.
                    localBroadcastManager.sendBroadcast(Intent("com.example.android.supportv4.LOADING"))
                    serverRequest.loadPlayList(COID, USERID, FIRST_ARTIST, nextPlaylistSize, brandParam)
                }
            }

            "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_PLAY" -> {
                // This uses the same ad and sweeper guards as SKIP_PLAYBACK. The three KEYCODE
                // actions below behave like RESUME_PLAYBACK, STOP_PLAYBACK and SKIP_PLAYBACK once
                // the guards pass.
                if (service.isAdPlaying) return
                if(service.currentTrack?.trackType == TrackType.Sweeper) return//ignored while a sweeper plays
                service.resumeMusicClickListener()

            }

            "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_STOP" -> {
                if (service.isAdPlaying) return
                if(service.currentTrack?.trackType == TrackType.Sweeper) return//ignored while a sweeper plays
                service.stopPlayBackClickListener()

            }

            "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_NEXT" -> {
                if (service.isAdPlaying) return
                if(service.currentTrack?.trackType == TrackType.Sweeper) return//not skip the sweeper track
                service.skipClickListener()
            }
        }
    }
}
