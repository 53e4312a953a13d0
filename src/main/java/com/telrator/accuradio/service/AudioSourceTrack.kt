/*
 * Pairs a playable ExoPlayer source, which may be null, with its Track, its URL and, for ads, an
 * AdsModel, and classifies the item.
 */
package com.telrator.accuradio.service

import com.google.android.exoplayer2.source.MediaSource
import com.telrator.accuradio.enum_.TrackType
import com.telrator.accuradio.model.AdsModel
import com.telrator.accuradio.model.Track

open class AudioSourceTrack (
    var mediaSource: MediaSource?,
    private val url: String,
    var track: Track
) {

    var trackType: TrackType =
        if (track.isAd && track.isUnpaid) TrackType.Sweeper else if (track.isAd) TrackType.Spot else TrackType.Track


    var ad: AdsModel? = null

    constructor(mediaSource: MediaSource, ad: AdsModel) : this(mediaSource, ad.audioUrl, ad.track) {
        this.ad = ad
    }

    /**
     * Leaves mediaSource null.
     */
    constructor(ad: AdsModel) : this(null, ad.audioUrl, ad.track) {
        this.ad = ad
    }

    override fun toString(): String {
        return url
    }
}
