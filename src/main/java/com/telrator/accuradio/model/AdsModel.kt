package com.telrator.accuradio.model

/**
 * An ad queued for playback: the audio to play and the track that stands for it in the player.
 */
data class AdsModel(
        val audioUrl: String,
        val imageUrl: String? = null,
        val clickUrl: String? = null,
        val track: Track
)
