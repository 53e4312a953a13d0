/*
 * Holds a track so a caller can play it with any function it passes in.
 */
package com.telrator.accuradio.service

class PlayableTrack(var track: AudioSourceTrack) {
    fun play(playTrack: (AudioSourceTrack) -> Unit) {
        playTrack(track)
    }
}
