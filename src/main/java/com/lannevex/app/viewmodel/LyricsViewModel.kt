/*
 * Fetches lyrics for a song through LrcLibClient and publishes them as a LyricsUiState stream.
 * loadForSong tags each new state with the song id. The launched request checks that id again
 * before writing, so only the result for the most recently requested song lands in the state.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.api.LrcLibClient
import com.lannevex.app.api.model.Song
import com.lannevex.app.api.parseLrc
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LyricsViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(LyricsUiState())
    val state: StateFlow<LyricsUiState> = _state

    fun loadForSong(song: Song) {
        // Already loaded for this song? Skip.
        if (_state.value.songId == song.id && !_state.value.isLoading) return

        // Replaces the whole state, so lines or text from the previous song disappear while
        // loading.
        _state.value = LyricsUiState(isLoading = true, songId = song.id)

        viewModelScope.launch {
            val result = LrcLibClient.getLyrics(
                artist   = song.artist ?: "",
                title    = song.title,
                album    = song.album,
                durationSecs = song.duration,
            )
            // A later song's request started meanwhile; its state stays.
            if (_state.value.songId != song.id) return@launch
            // Branch order matters: the instrumental flag wins over any lyrics, synced lyrics beat
            // plain ones, and blank text counts as none. For example, a result with both synced
            // and plain text yields only the parsed lines.
            _state.value = when {
                result == null -> LyricsUiState(notFound = true, songId = song.id)
                result.instrumental -> LyricsUiState(
                    plainText = "🎵 Instrumentalstück",
                    songId      = song.id
                )
                !result.syncedLyrics.isNullOrBlank() -> LyricsUiState(
                    lines = parseLrc(result.syncedLyrics),
                    songId      = song.id
                )
                !result.plainLyrics.isNullOrBlank() -> LyricsUiState(
                    plainText = result.plainLyrics,
                    songId      = song.id
                )
                else -> LyricsUiState(notFound = true, songId = song.id)
            }
        }
    }
}
