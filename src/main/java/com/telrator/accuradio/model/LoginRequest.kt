/*
 * Login request body; site defaults to "mobile" unless a caller gives another value.
 */
package com.telrator.accuradio.model

data class LoginRequest(
    var email: String,
    var password: String,
    var site: String = "mobile"
)
