/*
 * Four request failure kinds: email, connection, password and Facebook.
 */
package com.telrator.accuradio.enum_

enum class RequestError {
    IncorrectEmail,
    ConnectionError,
    PasswordIncorrect,
    FacebookError
}
