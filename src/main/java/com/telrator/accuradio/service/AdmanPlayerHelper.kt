/*
 * Wraps the Adman voice-ad SDK around an ExoPlayer music stream and turns Adman events into the
 * caller's callbacks. initAdman builds a global voice-ad request, binds the voice module and any
 * view made by initModule, registers this helper as listener and preloads; initModule must run
 * first for the view to be bound. READY stops the music and starts the ad, STARTED publishes a
 * placeholder track and calls startPlayingFun, COMPLETED and SKIPPED call endPlayingFun, and NONE
 * or FAILED raise admanLoadingError. destroy unbinds the view and resets the SDK.
 */
package com.telrator.accuradio.service

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.android.exoplayer2.ExoPlayer
import com.instreamatic.adman.Adman
import com.instreamatic.adman.AdmanRequest
import com.instreamatic.adman.IAdman
import com.instreamatic.adman.Region
import com.instreamatic.adman.Type
import com.instreamatic.adman.event.AdmanEvent
import com.instreamatic.adman.view.generic.DefaultAdmanView
import com.instreamatic.adman.voice.AdmanVoice
import com.telrator.accuradio.BuildConfig
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.ui.player.DemoVoiceAdmanView

class AdmanPlayerHelper( val player: ExoPlayer,
                         val context: Context,
                        val startPlayingFun: (source: String) -> Unit,
                         val endPlayingFun: (fromSkipped: Boolean) -> Unit,
                         val admanAdIsPlaying: (isPlaying: Boolean) -> Unit) : AdmanEvent.Listener {

    val TAG = javaClass.name
    private var adman: IAdman? = null
    private var stateAdLoaded = false
    val songStatusHelper = SongStatusHelper(context)

    private var voiceAdmanView: DefaultAdmanView? = null

    val admanLoadingError = MutableLiveData(false)

    fun initAdman() {
        try {

            val request = AdmanRequest.Builder().setSiteId(BuildConfig.ADMAN_KEY).setRegion(Region.GLOBAL)
                    .setType(Type.VOICE)
                    .build()

            adman = Adman(context, request)

            adman?.bindModule(AdmanVoice(context))
            // The view is bound only if initModule has already set it; otherwise the ad runs
            // without it.
            voiceAdmanView?.let {
                adman?.bindModule(it)
            }

            adman?.addListener(this)
            adman?.preload()
        } catch (e: Exception) {
            // Any setup exception leaves adman in whatever state it reached and flags the error
            // through LiveData, posted so it works off the main thread.
            admanLoadingError.postValue(true)
        }
    }

    fun initModule(activity: Activity) {
        voiceAdmanView =
                DemoVoiceAdmanView(activity)
    }

    /**
     * Closing the view and nulling it means a later rebuildModule has no view to show until
     * initModule runs again.
     */
    fun unbindModule() {
        voiceAdmanView?.let {
            adman?.unbindModule(it)
            it.close()
            voiceAdmanView = null
        }
    }

    fun rebuildModule() {
        adman?.bindModule(voiceAdmanView)
        voiceAdmanView?.show()
    }


    /**
     * The view is unbound while adman is still set, since unbindModule needs it.
     */
    fun destroy() {
        unbindModule()
        adman?.reset()
        adman = null

    }

    override fun onAdmanEvent(event: AdmanEvent) {
        Log.d(TAG, "${event.type} ${event.isStopped}")
        when (event.type) {
            AdmanEvent.Type.READY -> {
                admanAdIsPlaying(true)
                // The music player is stopped before the ad plays so the two streams never
                // overlap.
                player.stop()
                stateAdLoaded = true
                adman?.play()
                adman?.sendCanShow()

            }
            AdmanEvent.Type.COMPLETED -> {
                admanAdIsPlaying(false)
                endPlayingFun(false)
            }

            AdmanEvent.Type.NONE,
            AdmanEvent.Type.FAILED -> {
                admanAdIsPlaying(false)
                admanLoadingError.postValue(true)
            }

            AdmanEvent.Type.STARTED -> {
                // Duration is null when the ad player is not available yet.
                songStatusHelper.putSong(Track(title = "Music will resume shortly...", ad_type = "paid", duration = adman?.player?.duration?.toDouble(), ad_source = "adman"))
                stateAdLoaded = false
                startPlayingFun("instreamatic")
            }

            AdmanEvent.Type.SKIPPED -> {
                admanAdIsPlaying(false)
                // true marks a listener skip, unlike COMPLETED, which passes false.
                endPlayingFun(true)
            }

            else -> {
            }
        }
    }
}
