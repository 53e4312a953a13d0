/*
 * Immutable holder for a registration result: status, username and email, all non-null strings.
 */
package com.telrator.accuradio.model

data class RegistrationResponse(
	val status: String,
	val username: String,
	val email: String,

	)
