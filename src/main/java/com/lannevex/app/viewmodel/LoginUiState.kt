/*
 * Immutable login screen state: in progress, succeeded, or failed with a message.
 */
package com.lannevex.app.viewmodel

data class LoginUiState(
    val isLoading: Boolean = false,
    val success: Boolean = false,
    val error: String? = null
)
