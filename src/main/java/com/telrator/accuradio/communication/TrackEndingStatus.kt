/*
 * Enum values that TrackHistoryHelper saves by name as a track's ending status.
 */
package com.telrator.accuradio.communication

enum class TrackEndingStatus {
    song,
    sess,
    chan,
    skip,
    bana,
    bant,
    pause
}
