/*
 * Turns ad and track URLs into AudioSourceTrack objects whose progressive media sources read
 * through one shared cache data source factory.
 */
package com.telrator.accuradio.service

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.telrator.accuradio.model.AdsModel
import com.telrator.accuradio.model.Track

class Preloader(applicationContext: Context) {

    /**
     * Each size argument is 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    private var cacheSourceFactory =
        CacheDataSourceFactory(applicationContext, 3L * 1024 * 1024, 3L * 1024 * 1024)

    fun preload(ad: AdsModel): AudioSourceTrack {
        return AudioSourceTrack(cacheTrack(ad.audioUrl), ad)
    }

    fun preload(url: String, track: Track): AudioSourceTrack {
        return AudioSourceTrack(cacheTrack(url), url, track)
    }

    /**
     * A null URL becomes an empty string before Uri.parse, so a source is still built.
     */
    private fun cacheTrack(track: String?) = ProgressiveMediaSource.Factory(
        cacheSourceFactory, DefaultExtractorsFactory()
    ).createMediaSource(MediaItem.fromUri(Uri.parse(track ?: "")))
}
