package com.telrator.accuradio.model

/**
 * Data class An object to bind the registration request to.
 */

data class RegistrationRequest(
    var email: String,
    var password: String?,
    var password_verify: String?,
    var zipcode: String?,
    var birth_year: String?,
    var birth_month: String?,
    var birth_day: String?,
    var gender: String?

)
