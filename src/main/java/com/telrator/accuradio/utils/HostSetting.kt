package com.telrator.accuradio.utils

/**
 * The setting that points every host the code names at one server: the system property
 * "radio.server", e.g. http://127.0.0.1:8080 for the local radio service in stubs/. Unset, the
 * default, every URL stays as the code writes it.
 */
object HostSetting {
    private val origin = Regex("^https?://[^/]+")

    fun resolve(url: String): String {
        val server = System.getProperty("radio.server") ?: return url
        return origin.replaceFirst(url, server.trimEnd('/'))
    }
}
