package com.telrator.accuradio.ui.main_screens.settings

// No-op callback used when the GDPR references are updated.
internal object GdprReferencesCallback : () -> Unit {

    /**
     * Does nothing, so it can be passed wherever a callback is required.
     */
    override fun invoke() {
    }
}
