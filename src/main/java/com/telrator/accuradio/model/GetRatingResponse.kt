/*
 * Pairs a float rating with its community model; neither field may be null.
 */
package com.telrator.accuradio.model

data class GetRatingResponse(val rating: Float, val community: CommunityModel)
