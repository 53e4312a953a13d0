/*
 * Both data and meta default to null, so callers must null-check each one.
 */
package com.telrator.accuradio.model

data class HomeResponse(val data: Data? = null, val meta: MetaModel? = null)
