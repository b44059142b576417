/*
 * Lyrics for songId as LrcLine lines or plain text, with loading and not-found flags.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.LrcLine

data class LyricsUiState(
    val lines: List<LrcLine> = emptyList(),
    val plainText: String = "",
    val isLoading: Boolean = false,
    val notFound: Boolean = false,
    val songId: String = ""
)
