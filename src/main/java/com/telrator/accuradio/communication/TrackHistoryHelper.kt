/*
 * Records per-track listening data in the default SharedPreferences: ad ids, track counts, track
 * duration, listening session id, how a track ended, and pause and resume timings. Times are taken
 * as wall-clock milliseconds and turned into seconds with Utils.accurateDivide. setAdId,
 * increaseTrackCount and startTrackCount each copy the current value into its previous key before
 * overwriting it. Timed values depend on call order: setDurationStart must come before
 * setDuration, and setPausedIntervalStart before setPausedIntervalEnd.
 */
package com.telrator.accuradio.communication

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.telrator.accuradio.utils.Utils

private const val PLAYED = "PLAYED"
private const val UN_PLAYED = "UN_PLAYED"
private const val DURATION_START = "DURATION_START"
private const val DURATION = "DURATION"
private const val AD_ID = "AD_ID"
private const val PREVIOUS_AD_ID = "PREVIOUS_AD_ID"
private const val COUNT = "COUNT"
private const val PREV_COUNT = "PREV_COUNT"
private const val LSID = "LSID"
private const val ENDING_ENUM = "ENDING_ENUM"
private const val PAUSED_START = "PAUSED_START"
private const val PAUSED_END = "PAUSED_END"
private const val RESUMED = "RESUMED"

class TrackHistoryHelper(context: Context) {

    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    var editor: SharedPreferences.Editor = sp.edit()
    val json = Gson()

    fun setAdId(data: String) {
        // The old id is copied before the new one is put. On the first call nothing is stored yet,
        // so the previous id becomes "", the default of getAdId.
        setPrevAdId()
        editor.putString(AD_ID, data)
        editor.commit()
    }

    private fun getAdId(): String? {
        return sp.getString(AD_ID, "")
    }

    private fun setPrevAdId() {
        editor.putString(PREVIOUS_AD_ID, getAdId())
        editor.commit()
    }

    fun getPrevAdId(): String? {
        return sp.getString(PREVIOUS_AD_ID, "")
    }

    fun setUnPlayed(un_played: Int) {
        editor.putInt(UN_PLAYED, un_played)
        editor.commit()
    }

    fun getUnPlayed(): Int {
        return sp.getInt(UN_PLAYED, 0)
    }

    fun setDurationStart() {
        editor.putLong(DURATION_START, System.currentTimeMillis())
        editor.commit()
    }

    fun setDuration() {
        editor.putInt(
            DURATION,
            Utils.accurateDivide(System.currentTimeMillis() - sp.getLong(
                DURATION_START,
                System.currentTimeMillis()
            ), 1_000L)
        )
        editor.commit()
    }

    fun getDuration(): Int {
        return sp.getInt(DURATION, 0)
    }

    fun setEndingStatus(status: TrackEndingStatus) {
        editor.putString(ENDING_ENUM, status.name)
        editor.commit()
    }

    fun getEndingStatus(): TrackEndingStatus? {
        return try {
            // valueOf throws for "" or for any name that is not in the enum, and the catch turns
            // that into null.
            TrackEndingStatus.valueOf(
                sp.getString(ENDING_ENUM, "") ?: ""
            )
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * This overload stores any text, or null, without checking it, so getEndingStatus may read it
     * back as null.
     */
    fun setEndingStatus(status: String?) {
        editor.putString(ENDING_ENUM, status)
        editor.commit()
    }

    fun setListeningSession(lsid: String?) {
        editor.putString(LSID, lsid)
        editor.commit()
    }

    fun getListeningSession(): String? {
        return sp.getString(LSID, null)
    }

    fun getTrackCount(): Int {
        return sp.getInt(COUNT, 0)
    }

    fun increaseTrackCount() {
        val count = getTrackCount()
        // Example: with COUNT at 4, PREV_COUNT becomes 4 and COUNT becomes 5.
        if (count >= 0)
            setPrevTrackCount(count)
        editor.putInt(COUNT, count + 1)
        editor.commit()
    }

    fun startTrackCount() {
        // The finished count is kept in PREV_COUNT before COUNT restarts at 0.
        setPrevTrackCount(getTrackCount())
        editor.putInt(COUNT, 0)
        editor.commit()
    }

    fun setPrevTrackCount(count: Int) {
        editor.putInt(PREV_COUNT, count)
        editor.commit()
    }

    fun getPrevTrackCount(): Int {
        return sp.getInt(PREV_COUNT, 0)
    }

    fun setResumedDuration(sec: Int?) {
        // A null argument is stored as -1. getResumedDuration returns null for any value of 0 or
        // below, so a stored 0 also reads back as null.
        editor.putInt(RESUMED, sec ?: -1)
        editor.commit()
    }

    fun getResumedDuration(): Int? {
        val data = sp.getInt(RESUMED, -1)
        return if (data > 0) data else null
    }

    fun setPausedIntervalStart() {
        editor.putLong(PAUSED_START, System.currentTimeMillis())
        editor.commit()
    }

    fun setPausedIntervalEnd() {
        editor.putLong(PAUSED_END, System.currentTimeMillis())
        editor.commit()
    }

    fun getPausedInterval(): Int? {
        val start = sp.getLong(PAUSED_START, -1)
        val end = sp.getLong(PAUSED_END, -1)
        val data = Utils.accurateDivide(end - start, 1_000L)
        // Both timestamps must be set (the -1 default fails the check) and end must come after
        // start. Example: start 1_000_000 and end 1_045_000 give 45_000 ms divided by 1_000.
        return if (end > 0 && start > 0 && data > 0) data else null
    }

    fun resetPausedAndResumedData() {
        editor.putLong(PAUSED_START, -1)
        editor.putLong(PAUSED_END, -1)
        editor.putInt(RESUMED, -1)
    }
}
