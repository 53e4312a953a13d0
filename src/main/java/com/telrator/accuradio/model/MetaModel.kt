/*
 * Holds an optional status string that defaults to null when not supplied.
 */
package com.telrator.accuradio.model

data class MetaModel(val status: String? = null)
