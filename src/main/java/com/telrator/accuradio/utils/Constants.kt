/*
 * Shared string keys and action names that let components exchange messages and extras by exact
 * string equality.
 */
package com.telrator.accuradio.utils

/**
 * Short plain keys, unlike the fully qualified action strings further down.
 */
const val BRAND_PARAM = "brandParam"
const val BRAND_GROUP = "brandGroup"

//Media Session Actions
const val NEW_PLAYLIST = "com.telrator.accuradio.playercommand.NEW_PLAYLIST"

/**
 * Each playercommand value must stay distinct from the others, because a receiver tells actions
 * apart only by comparing these strings.
 */
const val SKIP_PLAYBACK = "com.telrator.accuradio.playercommand.SKIP_PLAYBACK"
const val PLAYER_STATE_CHANGED = "com.telrator.accuradio.playercommand.PLAYER_STATE_CHANGED"

const val STOP_PLAYBACK = "com.telrator.accuradio.playercommand.STOP_PLAYBACK"
const val CLOSE_PLAYER = "com.telrator.accuradio.playercommand.CLOSE_PLAYER"

const val RESUME_PLAYBACK = "com.telrator.accuradio.playercommand.RESUME_PLAYBACK"
const val COVER_DOWNLOADED = "com.telrator.accuradio.playercommand.COVER_DOWNLOADED"

const val BIG_PIC_NOTIFICATION = "com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION"

/**
 * These carry media-key commands as action strings of their own, separate from the Android
 * KeyEvent integer codes.
 */
const val KEYCODE_MEDIA_PLAY = "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_PLAY"
const val KEYCODE_MEDIA_STOP = "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_STOP"
const val KEYCODE_MEDIA_NEXT = "com.telrator.accuradio.playercommand.KEYCODE_MEDIA_NEXT"

const val ADSWIZZ_UPDATE = "com.telrator.accuradio.playercommand.ADSWIZZ"
/**
 * Its value has a different prefix from ADSWIZZ_UPDATE, so compare against this constant instead
 * of building the string.
 */
const val ADSWIZZ_CLICK = "com.telrator.accuradio.com.playercommand.ADSWIZZ_CLICK"

/**
 * Short keys for values attached to a message, as opposed to the action names that identify the
 * message itself.
 */
const val  TRACK = "track"
const val ADMAN = "adman"
const val ADSWIZZ = "adswizz"
const val IS_AD = "isAd"
const val IS_PLAYING_STATE = "is_playing_state"

/**
 * Status actions in a namespace separate from the playercommand strings above.
 */
const val ACTION_STOPPED = "com.example.android.supportv4.STOPPED"
const val ACTION_STARTED = "com.example.android.supportv4.STARTED"
const val ACTION_UPDATE = "com.example.android.supportv4.UPDATE"
const val ACTION_LOADING = "com.example.android.supportv4.LOADING"
const val PLAYLIST_FAIL = "com.example.android.supportv4.PLAYLIST_FAIL"
