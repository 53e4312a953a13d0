/*
 * Registration error kinds: one per form field, plus other for the rest.
 */
package com.telrator.accuradio.enum_

enum class RegistrationError {
    birthYear, birthMonth, birthDay, password, email, zip, other
}
