/*
 * Five outcomes of a playlist request, from SUCCESS to CONNECTION_ERROR.
 */
package com.telrator.accuradio.enum_

enum class PlayListResponse {
    SUCCESS, ERROR, SECOND_TRY_ERROR, NOT_ENOUGH_RATES, CONNECTION_ERROR
}
