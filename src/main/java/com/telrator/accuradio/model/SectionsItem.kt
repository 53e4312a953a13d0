/*
 * Groups channels under a title; the list itself and each of its entries may be null.
 */
package com.telrator.accuradio.model

data class SectionsItem(

	val channels: List<ChannelsItem?>? = null,
	val title: String? = null
)
