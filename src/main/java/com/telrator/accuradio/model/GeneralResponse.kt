/*
 * Holds a required status, a message with a default value, and an optional nullable reason.
 */
package com.telrator.accuradio.model

data class GeneralResponse(val status : String, val message : String = "",val reason : String? = null) {
}
