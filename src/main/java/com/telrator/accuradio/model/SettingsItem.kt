/*
 * Pairs a settings label with an optional UriName value, which may be null.
 */
package com.telrator.accuradio.model

import com.telrator.accuradio.enum_.UriName

class SettingsItem(val name: String, val uri_name: UriName?)
