/*
 * Three kinds of playable item: Track, Spot and Sweeper.
 */
package com.telrator.accuradio.enum_

enum class TrackType {
    Track, Spot, Sweeper
}
