/*
 * Response model holding an optional creative, a flag for whether one is present, and a status;
 * all default to null.
 */
package com.telrator.accuradio.model

data class UnpaidAdsResponse(
    val hasCreative: Boolean? = null,
    val creative: Creative? = null,
    val status: String? = null
)
