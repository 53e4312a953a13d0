/*
 * Stores playback state in the default SharedPreferences: play status, the current and previous
 * track (as Gson JSON), the current and previous channel, the sleep timer and related flags. Every
 * setter writes through one shared editor and commits synchronously, so the value can be read back
 * as soon as the call returns. putSong and setCurrentChannel copy the current value into its
 * previous slot before overwriting it. clear and clearChannelInformation remove disjoint key
 * groups, and neither one touches the previous song, the previous channel or the timer-killed
 * flag.
 */
package com.telrator.accuradio.communication

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.telrator.accuradio.model.IdModel
import com.telrator.accuradio.model.Track

private const val SLEEP_TIMER = "SLEEP_TIMER"
private const val SLEEP_TIMER_KILLED_PLAYER = "SLEEP_TIMER_KILLED_PLAYER"

private const val IS_PLAYING = "IS_PLAYING"
private const val CURRENT_SONG = "CURRENT_SONG"
private const val CHANNEL = "CHANNEL"
private const val CHANNEL_ID = "CHANNEL_ID"
private const val PREVIOUS_CHANNEL_ID = "PREVIOUS_CHANNEL_ID"
private const val ORIGINAL_CHANNEL_ID = "ORIGINAL_CHANNEL_ID"
private const val CHANNEL_CHANGE = "CHANNEL_CHANGE"
private const val DISABLE_BANS = "DISABLE_BANS"
private const val ANDO_ID = "ANDO_ID"
private const val PREVIOUS_SONG = "PREVIOUS_SONG"

class SongStatusHelper(context: Context) {

    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * A single editor is reused for every write, and each commit applies everything that has been
     * put since the last commit.
     */
    var editor: SharedPreferences.Editor = sp.edit()
    val json = Gson()

    fun getStatus(): Boolean? {
        val status = sp.getString(IS_PLAYING, null)
        // The status is kept as a string so that a missing key can be told apart from false. A
        // missing key gives null, "true" in any letter case gives true, and any other text gives
        // false.
        status?.let { return it.toBoolean() }
        return null
    }

    fun setStatus(isPlaying: Boolean?) {
        // Putting a null string removes the key in SharedPreferences, so getStatus then returns
        // null.
        editor.putString(IS_PLAYING, isPlaying?.toString())
        editor.commit()
    }

    fun putSong(song: Track?) {
        // The currently stored song becomes the previous one
        getSong()?.let {
            putPreviousSong(it)
        }
        editor.putString(CURRENT_SONG, json.toJson(song))
        editor.commit()
    }

    fun setTrackId(id: IdModel?) {
        if(id == null)
            return

        // Only _id changes; the rest of the stored track is written back as it was read. If no
        // track parses, the ?. skips the assignment.
        val track: Track? = json.fromJson(sp.getString(CURRENT_SONG, ""), Track::class.java)
        track?._id = id
        editor.putString(CURRENT_SONG, json.toJson(track))
        editor.commit()
    }

    fun putPreviousSong(song: Track?) {
        editor.putString(PREVIOUS_SONG, json.toJson(song))
        editor.commit()
    }

    fun getPreviousSong(): Track? {
        val jsonString = sp.getString(PREVIOUS_SONG, null)
        // A missing or empty value returns null before Gson parses anything.
        if (jsonString.isNullOrEmpty())
            return null
        return json.fromJson(jsonString, Track::class.java)
    }

    fun clearPrevSong() {
        editor.remove(PREVIOUS_SONG)
        editor.commit()
    }

    fun clear() {
        editor.remove(IS_PLAYING)
        editor.remove(CURRENT_SONG)
        editor.remove(CHANNEL_CHANGE)
        editor.remove(ANDO_ID)
        editor.remove(SLEEP_TIMER)
        editor.commit()
    }

    fun clearChannelInformation() {
        editor.remove(CHANNEL)
        editor.remove(CHANNEL_ID)
        editor.remove(ORIGINAL_CHANNEL_ID)
        editor.remove(DISABLE_BANS)
        editor.commit()
    }

    fun getSong(): Track? {
        // When no song is stored, null is passed to Gson, which returns null for a null input
        // string.
        return json.fromJson(sp.getString(CURRENT_SONG, null), Track::class.java)
    }

    fun setCurrentChannel(
        title: String?,
        id: String?,
        original_id: String?,
        disable_bans: Boolean?,
        ando_id: Int? = 23700
    ) {
        // CHANNEL_ID is read here, before the puts below, so the previous channel receives the old
        // id rather than the new one.
        putPreviousChannel(getCurrentChannelId())
        editor.putString(CHANNEL, title)
        editor.putString(CHANNEL_ID, id)
        editor.putString(ORIGINAL_CHANNEL_ID, original_id)
        // A null disable_bans is stored as false, and a null ando_id falls back to the same
        // default as the parameter.
        editor.putBoolean(DISABLE_BANS, disable_bans ?: false)
        editor.putInt(ANDO_ID, ando_id ?: 23700)
        editor.commit()
    }

    fun putPreviousChannel(id: String?) {
        editor.putString(PREVIOUS_CHANNEL_ID, id)
        editor.commit()
    }

    fun getPreviousChannel(): String? {
        return sp.getString(PREVIOUS_CHANNEL_ID, null)
    }

    fun getCurrentChannel(): String? {
        return sp.getString(CHANNEL, null)
    }

    fun getCurrentChannelId(): String? {
        return sp.getString(CHANNEL_ID, null)
    }

    fun getCurrentOriginalChannelId(): String? {
        return sp.getString(ORIGINAL_CHANNEL_ID, null)
    }

    fun getBanFlag(): Boolean {
        return sp.getBoolean(DISABLE_BANS, false)
    }

    /**
     * With its default argument, a call with no arguments clears the flag instead of setting it.
     */
    fun setChannelChange(flag: Boolean = false) {
        editor.putBoolean(CHANNEL_CHANGE, flag)
        editor.commit()
    }

    fun getChannelChange(): Boolean {
        return sp.getBoolean(CHANNEL_CHANGE, false)
    }

    fun putSleepTimerValue(mins: Int) {
        editor.putInt(SLEEP_TIMER, mins)
        editor.commit()
    }

    fun getSleepTimerValue(): Int {
        // -1 means no timer value has been stored.
        return sp.getInt(SLEEP_TIMER, -1)
    }

    fun getTimerKilledPlayerFlag(): Boolean {
        return sp.getBoolean(SLEEP_TIMER_KILLED_PLAYER, false)
    }

    fun setTimerKilledPlayerFlag(flag:Boolean) {
        editor.putBoolean(SLEEP_TIMER_KILLED_PLAYER, flag)
        editor.commit()
    }
}
