package com.telrator.accuradio

import radioservice.RadioServer
import java.nio.file.Paths

/**
 * The local radio service (stubs/server) on loopback, started once for all tests, with the host
 * setting pointing the app at it.
 */
object LocalService {
    val server: RadioServer by lazy {
        RadioServer.start(0, Paths.get("stubs/server/catalogue.txt")).also {
            System.setProperty("radio.server", it.url())
        }
    }
}
