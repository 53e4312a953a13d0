/*
 * Holds the mutable status and lsid strings of a track-history reply.
 */
package com.telrator.accuradio.model

data class TrackHistoryResponse(var status: String, var lsid: String)
