/*
 * Checks credentials by pinging the server with a short-lived SubsonicClient, which is closed
 * whether or not the ping throws, and saves them to the repository only if the ping returns; each
 * stage is published as a fresh LoginUiState on the StateFlow.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.api.SubsonicClient
import com.lannevex.app.api.SubsonicException
import com.lannevex.app.getApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = app.getApp().repository

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    /**
     * Every call launches its own coroutine without cancelling earlier ones, so the attempt that
     * finishes last sets the final state.
     */
    fun login(serverUrl: String, username: String, password: String) {
        viewModelScope.launch {
            _state.value = LoginUiState(isLoading = true)
            try {
                val client = SubsonicClient(serverUrl, username, password)
                // Only a failing ping (exception) aborts the login; its result is not checked
                try { client.ping() } finally { client.close() }
                // Reached only if the ping did not throw.
                repo.saveCredentials(serverUrl, username, password)
                _state.value = LoginUiState(success = true)
            } catch (e: Exception) {
                val msg = when {
                    e.message?.contains("Unable to resolve host") == true ->
                        "Cannot reach server. Check the URL."
                    // Subsonic error code 40 means wrong username or password.
                    e is SubsonicException && e.code == 40 ->
                        "Wrong username or password."
                    else -> e.message ?: "Connection failed."
                }
                // The error state replaces the loading state, so isLoading drops back to false.
                _state.value = LoginUiState(error = msg)
            }
        }
    }
}
