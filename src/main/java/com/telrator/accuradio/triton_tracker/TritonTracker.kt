/*
 * Keeps a listening session alive with a remote service through the repository. startSession
 * requests a session when the music stream volume is nonzero and stores the returned session id in
 * shared preferences. It then runs a single-thread scheduler that pings that id at the interval
 * the response gives. A failed start or ping is retried once after REQUEST_DELAY on the main
 * looper, and two failed pings drop the stored session so a new one is requested. stopSession
 * cancels the schedule and sends a final ping whose success clears the stored session.
 */
package com.telrator.accuradio.triton_tracker

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import com.telrator.accuradio.repository.AccuRadioRepository
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val SESSION = "SESSION"
private const val ANDO_ID = "ANDO_ID"

class TritonTracker(context: Context, private val repository: AccuRadioRepository) {
    private val REQUEST_DELAY = 3000L
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * One editor is kept and reused for every setSession write.
     */
    private var editor = sharedPreferences.edit()

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    val TAG: String = this.javaClass.getName()
    private var updateInterval: Long = 60 // put the interval in seconds
    private val defaultInterval: Long = 60 // put the interval in seconds
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Exceptions are caught here because scheduleWithFixedDelay cancels all later runs once a run
     * throws.
     */
    private var mStatusChecker = Runnable {
        try {
            pingSessionIfPossible()
        } catch (e: Exception) {
            Log.e(TAG, e.message?:"")
        }
    }

    fun startSession(secondTimeTry: Boolean = false) {
        try {
            Log.d(TAG, "startSession ${getSession()}")
            // Falls back to 23700 when no ANDO_ID has been stored.
            val andoId = sharedPreferences.getInt(ANDO_ID, 23700)
            // If audioManager is null, the comparison is null != 0, which is true, so the request
            // is still sent.
            if(audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                Log.d(TAG, "send session start to Triton $andoId")
                startSessionRequest(andoId, secondTimeTry)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startSession ${e.message}")
        }
    }

    private fun setSession(value: String?) {
        editor.putString(SESSION, value)
        // commit writes synchronously, so a following getSession on any thread sees the new value.
        editor.commit()
    }

    private fun getSession() = sharedPreferences.getString(SESSION, null)


    private fun startSessionRequest(sId: Int, secondTimeTry: Boolean = false) {
        GlobalScope.launch {
            try {
                val response = repository.startTritonSession(sId.toString())
                if (response.isSuccessful) {
                    // The body is read as comma-separated fields, with the interval first and the
                    // session id second: "30,abc" gives interval 30 and session "abc". A
                    // successful response with a null body changes nothing and schedules nothing.
                    val resp = response.body()?.split(",")
                    if (resp != null) {
                        val sessionId = resp.getOrNull(1)
                        Log.d(
                            TAG,
                            "Triton: received session start response: ${response.code()} session: $sessionId ${Date()}"
                        )
                        setSession(sessionId)
                        // A missing or non-numeric first field falls back to defaultInterval,
                        // which is 60 seconds.
                        updateInterval = resp.getOrNull(0)?.toLongOrNull() ?: defaultInterval
                        reScheduleDelay()
                    }
                }else throw Exception("startTritonSession is failed")
            } catch (e: Exception) {
                Log.e(TAG, "startSessionRequest ${e.message}")
                // The first failure retries once with secondTimeTry set. A second failure still
                // starts the ping schedule, so a later tick finds the session blank and requests a
                // new one.
                if (!secondTimeTry)
                    Handler(Looper.getMainLooper()).postDelayed(
                        { startSession(true) },
                        REQUEST_DELAY
                    ) // try to restart in 3 sec
                else reScheduleDelay()
            }
        }
    }

    private fun reScheduleDelay() {
        // The old executor is shut down before it is replaced, so only one periodic ping loop
        // runs. The first ping fires after one full interval, not at once.
        scheduler?.shutdownNow()
        scheduler = Executors.newScheduledThreadPool(1)

        scheduler?.let {
            it.scheduleWithFixedDelay(
                mStatusChecker, updateInterval,
                updateInterval, TimeUnit.SECONDS
            )
        }
    }

    fun stopSession() {
        Log.d(TAG, "stopSession ${Date()}")
        scheduler?.shutdownNow()
        scheduler = null

        // successFun is passed down, so the session is cleared only after the server accepts this
        // final ping.
        pingSession(successFun = { setSession(null) }) // need stop
    }

    private fun pingSessionIfPossible() {
        Log.d(TAG, "pingSessionIfPossible ${Date()}")
        audioManager?.let {
            // Ticks send nothing while music is paused or muted, but the schedule keeps running.
            if (it.isMusicActive && it.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) pingSession()
        }
    }

    private fun pingSession(secondTimeTry: Boolean = false, successFun: (() -> Unit)? = null) {
        Log.d(TAG, "pingSession ${Date()}")
        val session = getSession()
        if (session.isNullOrBlank()) {
            Log.e(TAG, "SESSION IS EMPTY")
            // Only while tracking runs: after stopSession (no scheduler) no new session is started.
            if (scheduler != null) startSession() // start a new session
        } else {
            GlobalScope.launch {
                try {
                    val response = repository.pingTritonSession(session)
                    Log.d(
                        TAG,
                        "Triton: received session ping response: ${response.code()} session: $session ${Date()}"
                    )
                    if (response.isSuccessful) successFun?.invoke()
                    else throw Exception("Triton ping is failed")
                }catch (e:Exception){
                    Log.e(TAG, e.message ?: "")
                    try {
                        // The retry carries successFun along, so a stop request still clears the
                        // session if the second ping succeeds.
                        if (!secondTimeTry)
                            Handler(Looper.getMainLooper()).postDelayed({
                                                                            pingSession(
                                true,
                                successFun
                            )
                            }, REQUEST_DELAY) // try to restart in 3 sec
                        else {
                            // After two failed pings the session is dropped, so the next
                            // pingSession finds it blank and, unless tracking was stopped,
                            // starts a new one.
                            setSession(null)
                            Handler(Looper.getMainLooper()).postDelayed({ pingSession() }, REQUEST_DELAY)
                        } // create new session
                    } catch (e: java.lang.Exception) {
                        Log.e(TAG, e.message ?: "")
                    }
                }

            }
        }
    }
}
