/*
 * Bundles a TrackResponse outcome, a URL and a track, which defaults to an empty Track.
 */
package com.telrator.accuradio.model

import com.telrator.accuradio.enum_.TrackResponse

data class TrackCallResponse(val outcome: TrackResponse, val url: String, val track: Track = Track())
