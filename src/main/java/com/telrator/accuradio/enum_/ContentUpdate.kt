/*
 * Names five kinds of content update, runspot through other, in lowercase.
 */
package com.telrator.accuradio.enum_

enum class ContentUpdate {
    runspot, adswizz, loading, update_song, other
}
