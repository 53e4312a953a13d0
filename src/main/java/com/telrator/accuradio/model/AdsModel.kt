package com.telrator.accuradio.model

/**
 * An ad queued for playback: the audio to play and the track that stands for it in the player.
 */
data class AdsModel(
        val audioUrl: String,
        val imageUrl: String?,
        val clickUrl: String?,
        val track: Track
)
