/*
 * Two-valued result of a response: Success or Failure.
 */
package com.telrator.accuradio.enum_

enum class ResponseStatus {
    Success, Failure
}
