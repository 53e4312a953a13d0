/*
 * Holds one channel collection and its metadata; every field is nullable and defaults to null.
 */
package com.telrator.accuradio.model

data class CollectionsItem(

    val channels: List<ChannelsItem?>? = null,

    val jsonMemberPublic: Boolean? = null,

    val param: String? = null,

    val name: String? = null,

    val description: String? = null,

    val id: IdModel? = null,

    val order: String? = null
)
