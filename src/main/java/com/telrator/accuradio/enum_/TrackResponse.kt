/*
 * Four outcomes of a track request, including ad success and repeat.
 */
package com.telrator.accuradio.enum_

enum class TrackResponse {
    SUCCESS, ADS_SUCCESS, NEXT_TRACK, REPEAT_REQUEST_OF_CURRENT_SONG
}
