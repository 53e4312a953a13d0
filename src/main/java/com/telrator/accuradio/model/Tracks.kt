/*
 * Wraps an optional Tracks value of its own type, so instances can nest, defaulting to null.
 */
package com.telrator.accuradio.model

data class Tracks(
        val tracks: Tracks? = null
)
