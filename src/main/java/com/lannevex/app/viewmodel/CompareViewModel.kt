/*
 * Keeps the compare screen's state in one StateFlow: first the scrobble user list is loaded, then
 * a comparison is fetched for a chosen partner. loadUsers runs on creation and replaces the whole
 * state. choosePartner records the partner before fetching, so a late reply can detect that it is
 * stale. A null reply from the repository becomes an error text.
 */
package com.lannevex.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lannevex.app.getApp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CompareViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = app.getApp().repository
    private val _state = MutableStateFlow(CompareUiState())
    val state: StateFlow<CompareUiState> = _state

    init { loadUsers() }

    fun loadUsers() {
        viewModelScope.launch {
            // Starting from a fresh state drops any earlier partner, result and error.
            _state.value = CompareUiState(loading = true)
            val settings = repo.appSettingsFlow().first()
            // Without a scrobble URL nothing is fetched, and configured=false marks the service as
            // not set up.
            if (settings.scrobbleUrl.isBlank()) {
                _state.value = _state.value.copy(loading = false, configured = false)
                return@launch
            }
            val u = repo.fetchScrobbleUsers()
            _state.value = if (u == null) {
                _state.value.copy(loading = false, error = "Scrobble-Dienst nicht erreichbar")
            } else {
                _state.value.copy(loading = false, configured = true, error = null,
                    me = u.me, users = u.users.filter { it.user != u.me })
            }
        }
    }

    fun clearPartner() {
        _state.value = _state.value.copy(partner = null, result = null, error = null)
    }

    fun choosePartner(name: String) {
        // Set synchronously, so the check after the fetch can compare against it.
        _state.value = _state.value.copy(loading = true, error = null, partner = name, result = null)
        viewModelScope.launch {
            val r = repo.fetchScrobbleCompare(name)
            // Another partner was chosen or the partner cleared meanwhile; that state stays.
            if (_state.value.partner != name) return@launch
            _state.value = if (r == null) _state.value.copy(loading = false, error = "Scrobble-Dienst nicht erreichbar")
            else _state.value.copy(loading = false, result = r, error = null)
        }
    }
}
