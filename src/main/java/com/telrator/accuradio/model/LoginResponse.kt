/*
 * Login reply holding status, username, email and error text, all as non-null strings.
 */
package com.telrator.accuradio.model

data class LoginResponse(
    val status: String,
    val username: String,
    val email: String,
    val error: String
)
