/*
 * Implements a Kotlin mutable property reference to MusicService.exoPlayer by hand. Code that
 * takes such a reference can read or replace the player on the service passed in.
 */
package com.telrator.accuradio.service

import com.google.android.exoplayer2.SimpleExoPlayer

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OnDestroyExoPlayerReference(owner: MusicService) : MutablePropertyReference0Impl(owner, MusicService::class.java, "exoPlayer", "getExoPlayer()Lcom/google/android/exoplayer2/SimpleExoPlayer;", 0) {
    override fun get(): Any? {
        return (this.receiver as MusicService).exoPlayer
    }

    /**
     * A null or a value of another type fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as MusicService).exoPlayer = value as SimpleExoPlayer
    }
}
