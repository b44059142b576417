/*
 * Holds the genre list, a loading flag that starts true, and an optional error message.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Genre

data class GenreUiState(
    val genres: List<Genre> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null
)
