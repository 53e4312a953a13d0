/*
 * Declares one callback, customMenuSettings, for an implementing screen to apply its own menu
 * settings.
 */
package com.telrator.accuradio.ui.player

interface CustomSetting {

    fun customMenuSettings()

}
