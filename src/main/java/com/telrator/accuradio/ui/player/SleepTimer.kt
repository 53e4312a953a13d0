/*
 * Contract for starting a sleep timer and cancelling it.
 */
package com.telrator.accuradio.ui.player

interface SleepTimer {
    fun setTimer(time: Int)
    fun cancelTimer()
}
