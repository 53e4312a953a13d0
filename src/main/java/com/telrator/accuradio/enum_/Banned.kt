/*
 * Names the two kinds of content a ban can target: a track or an artist.
 */
package com.telrator.accuradio.enum_

enum class Banned {
    Track,
    Artist
}
