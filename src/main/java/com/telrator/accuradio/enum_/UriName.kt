/*
 * Eight named link targets, from rate to logout, as lowercase constants.
 */
package com.telrator.accuradio.enum_

enum class UriName {
    rate, support, terms, privacy, facebook, twitter, gdpr, logout
}
