/*
 * Holds nullable banner and audio flags, impression strings, an audio string and an id.
 */
package com.telrator.accuradio.model

data class Creative(

	val hasBanner: Boolean? = null,

	val hasAudio: Boolean? = null,

	val impressions: List<String?>? = null,

	val audio: String? = null,

	val _id: IdModel? = null
)
