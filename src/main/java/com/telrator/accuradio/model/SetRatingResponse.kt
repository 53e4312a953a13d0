/*
 * Holds a rating reply: optional rating and threshold integer lists, plus user and email strings.
 */
package com.telrator.accuradio.model

data class SetRatingResponse(
        val ratings: List<Int>? = null,
        val threshold: List<Int>? = null,
        val user: String? = null,
        val email: String? = null
)
