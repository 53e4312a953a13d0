/*
 * Mutable data class describing one channel record, with every property defaulted so it can be
 * built empty.
 */
package com.telrator.accuradio.model

data class ChanelResponse(
    var channel_name: String?=null,
    var pcent: String?=null,
    var channel_description: String? =null,
    var sml: Int=0,
    var channel_iid: Int=0,
    var id: Int=0,
    var artist_iid: String?=null,
    var keyword: String?=null,
    var channel_uuid: String?=null,
    var keyword_type: Int=0
)
