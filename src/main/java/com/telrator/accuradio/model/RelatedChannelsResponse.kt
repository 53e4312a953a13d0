/*
 * Wraps related channels in a mutable java.util.ArrayList of ChannelsItem, which must be non-null.
 */
package com.telrator.accuradio.model

import java.util.ArrayList

data class RelatedChannelsResponse(
    val related:ArrayList<ChannelsItem>
)
