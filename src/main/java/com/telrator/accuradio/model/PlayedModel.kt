/*
 * Groups one playback's values; resumed and paused are read-only, and only lsid, ns_source,
 * unplayed, resumed and paused may be null.
 */
package com.telrator.accuradio.model

data class PlayedModel(

    var duration: Int,
    var toid: String,
    var lsid: String?,
    var ending: String,
    var count: Int,
    var ns_source: String?,
    var unplayed: Int?,
    val resumed: Int?,
    val paused: Int?

)
