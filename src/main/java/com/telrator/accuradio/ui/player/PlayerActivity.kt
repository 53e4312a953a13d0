package com.telrator.accuradio.ui.player

/**
 * Declared as Long (5000L) so it fits Long-typed parameters without conversion.
 */
const val SKIP_DELAY = 5000L
