/*
 * Mutable channel reference record whose numeric and text fields default to null, while
 * disable_bans defaults to false.
 */
package com.telrator.accuradio.model

data class ChannelPointerResponse(
    var ando: Int?=null,
    var spotschedule: String?=null,
    var name: String?=null,
    var _id: IdModel?=null,
    var first_artist: String?=null,
    var original_id: String?=null,
    var disable_bans: Boolean=false,
    var channel_id: String?=null

)
