/*
 * Each method sends one named event through a single AppEventsLogger made from the given context.
 * The player-launch and session events also carry the channel, plus a first-launch flag or a
 * minute count, as parameters.
 */
package com.telrator.accuradio.ui

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

/**
 * The app's events for Facebook's analytics: the sign-in steps, registration, a player launch and
 * the listening-session intervals.
 */
class FacebookLogger(context: Context) {
    private val logger = AppEventsLogger.newLogger(context)

    fun loginLog() = logger.logEvent("login_screen")

    fun facebookLoginLog() = logger.logEvent("facebook_login")

    fun loginCompletedLog() = logger.logEvent("login_completed")

    /**
     * Registration uses the SDK's standard event name, unlike the custom names of the other
     * events.
     */
    fun registrationLog() = logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION)

    fun playerLaunchedLog(channel: String, isFirstLaunch: Boolean) = logger.logEvent("player_launched", Bundle().apply {
        putString("channel", channel)
        putBoolean("first_launch", isFirstLaunch)
    })

    fun sessionIntervalLog(channel: String, minutes: Long) = logger.logEvent("session_interval", Bundle().apply {
        putString("channel", channel)
        putLong("minutes", minutes)
    })
}
