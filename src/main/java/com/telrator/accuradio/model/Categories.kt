/*
 * Wraps one untyped, nullable value named any, defaulting to null.
 */
package com.telrator.accuradio.model

data class Categories(

	val any: Any? = null

)
