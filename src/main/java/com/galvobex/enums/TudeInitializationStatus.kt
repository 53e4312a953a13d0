package com.galvobex.enums

import com.galvobex.internal.InitializationError
import com.galvobex.internal.NetworkInitializationError

/**
 * Enum representing the possible initialization states of the Tude SDK
 */
enum class TudeInitializationStatus {
    INITIALIZED,
    PUBLIC_API_KEY_NOT_SET,
    APP_ID_NOT_SET,
    INITIALIZING,
    NO_CONFIG,
    NETWORK_ERROR,
    ERROR;

    companion object {
        // A missing error means no configuration was available.
        fun fromError(error: InitializationError?): TudeInitializationStatus {
            return when {
                // A null error maps to NO_CONFIG, and any other non-network error falls through to
                // ERROR.
                error is NetworkInitializationError -> NETWORK_ERROR
                error == null -> NO_CONFIG
                else -> ERROR
            }
        }

        // Maps an error message to the missing-credential status it mentions.
        fun fromMessage(errorMessage: String): TudeInitializationStatus {
            return when {
                // The public API key is checked first, so a message naming both credentials maps
                // to PUBLIC_API_KEY_NOT_SET. Both matches ignore case.
                errorMessage.contains("Public API key", ignoreCase = true) -> PUBLIC_API_KEY_NOT_SET
                errorMessage.contains("App ID", ignoreCase = true) -> APP_ID_NOT_SET
                else -> ERROR
            }
        }
    }
}
