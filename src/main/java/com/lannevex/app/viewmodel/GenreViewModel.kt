/*
 * Fetches genres from the app-wide repository and publishes them through a read-only state flow.
 * The first load starts on construction, and load can be called again to retry.
 */
package com.lannevex.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lannevex.app.getApp
import com.lannevex.app.data.MusicRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GenreViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: MusicRepository = app.getApp().repository

    private val _state = MutableStateFlow(GenreUiState())
    val state: StateFlow<GenreUiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Replacing the whole state clears earlier genres and errors during a reload.
            _state.value = GenreUiState(isLoading = true)
            // Exceptions from the fetch or sort become an error state carrying their message.
            runCatching {
                // Genres without songs are dropped, so counts 3, 0 and 12 become 12, 3.
                repo.getGenres()
                    .filter { it.songCount > 0 }
                    .sortedByDescending { it.songCount }
            }
                .onSuccess { _state.value = GenreUiState(genres = it, isLoading = false) }
                .onFailure { _state.value = GenreUiState(isLoading = false, error = it.message) }
        }
    }
}
