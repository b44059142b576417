/*
 * Keeps the settings screen's state in a StateFlow, fills it from the repository's settings flow,
 * and changes it one field at a time through the on* setters, which all pass through update. Each
 * edit clears savedOk, and editing a URL or key that has a connection test also resets that test's
 * status to Idle. Each test* method checks its input on the calling thread, sets Checking, then
 * probes in viewModelScope and writes Ok or Err. save checks the required fields, stores
 * normalised values and then calls offlineRepo.netzbedingungAktualisieren. Every emission of the
 * settings flow overwrites the persisted fields, including ones the user is still editing.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.AbsClient
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.ui.theme.NsColors
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = app.getApp().repository
    private val offlineRepo = app.getApp().offlineRepository

    /**
     * The theme starts from NsColors.themeId, so the screen has a theme before the settings flow
     * first emits.
     */
    private val _state = MutableStateFlow(SettingsUiState(theme = NsColors.themeId))
    val state: StateFlow<SettingsUiState> = _state

    init {
        viewModelScope.launch {
            // Each emission copies the current state, so statuses, isSaving, error and savedOk
            // survive while every persisted field is replaced.
            repo.appSettingsFlow().collect { s ->
                _state.value = _state.value.copy(
                    serverUrl   = s.serverUrl,
                    username    = s.username,
                    password    = s.password,
                    lastFmKey   = s.lastFmKey,
                    backendUrl  = s.backendUrl,
                    scrobbleUrl = s.scrobbleUrl,
                    scrobbleMode = s.scrobbleMode,
                    showPlayCount = s.showPlayCount,
                    theme       = s.theme,
                    absUrl      = s.absUrl,
                    absApiKey   = s.absApiKey,
                    absChapterTrackMode = s.absChapterTrackMode,
                    downloadWifiOnly    = s.downloadWifiOnly,
                    wischenWechseltTitel = s.wischenWechseltTitel
                )
            }
        }
    }

    fun onServerUrl(v: String)   = update { copy(serverUrl = v, savedOk = false) }
    fun onUsername(v: String)    = update { copy(username = v, savedOk = false) }
    fun onPassword(v: String)    = update { copy(password = v, savedOk = false) }
    fun onLastFmKey(v: String)    = update { copy(lastFmKey = v, savedOk = false) }
    /**
     * Resetting the status stops an earlier Ok result from vouching for a URL that has since been
     * edited.
     */
    fun onBackendUrl(v: String)  = update { copy(backendUrl = v, backendStatus = ConnStatus.Idle, savedOk = false) }
    fun onScrobbleUrl(v: String) = update { copy(scrobbleUrl = v, scrobbleStatus = ConnStatus.Idle, savedOk = false) }
    fun onScrobbleMode(v: String){ update { copy(scrobbleMode = v, savedOk = false) } }
    fun onShowPlayCount(v: Boolean){ update { copy(showPlayCount = v, savedOk = false) } }

    fun onAbsUrl(v: String) = update { copy(absUrl = v, absStatus = ConnStatus.Idle, savedOk = false) }
    fun onAbsApiKey(v: String) = update { copy(absApiKey = v, absStatus = ConnStatus.Idle, savedOk = false) }
    fun onAbsChapterTrackMode(v: Boolean) = update { copy(absChapterTrackMode = v, savedOk = false) }
    fun onDownloadWifiOnly(v: Boolean) = update { copy(downloadWifiOnly = v, savedOk = false) }
    fun onWischenWechseltTitel(v: Boolean) = update { copy(wischenWechseltTitel = v, savedOk = false) }

    fun onTheme(id: String) {
        // The theme is applied and persisted at once, apart from save(), and savedOk is left
        // unchanged.
        update { copy(theme = id) }
        viewModelScope.launch { repo.saveTheme(id) }
    }

    fun testAbs() {
        val url = _state.value.absUrl.trim().trimEnd('/')
        val key = _state.value.absApiKey.trim()
        if (url.isBlank() || key.isBlank()) { update { copy(absStatus = ConnStatus.Err("URL und API Key eingeben")) }; return }
        update { copy(absStatus = ConnStatus.Checking) }
        viewModelScope.launch {
            // The backend URL is read when the coroutine runs and is handed to AbsClient as well.
            // Any exception from ping counts as a failed check.
            val backend = _state.value.backendUrl.trim().trimEnd('/')
            val ok = runCatching { AbsClient(url, key, backend).ping() }.getOrDefault(false)
            update {
                copy(absStatus = if (ok) ConnStatus.Ok("Verbunden · $url")
                    else ConnStatus.Err("Nicht erreichbar"))
            }
        }
    }

    fun testBackend() {
        val url = _state.value.backendUrl.trim().trimEnd('/')
        if (url.isBlank()) {
            update { copy(backendStatus = ConnStatus.Err("Backend URL eingeben")) }
            return
        }
        update { copy(backendStatus = ConnStatus.Checking) }
        viewModelScope.launch {
            try {
                // Each test builds its own client with a 4 s connect limit and a 5 s limit for the
                // whole request.
                val client = HttpClient(Android) {
                    install(HttpTimeout) { requestTimeoutMillis = 5_000; connectTimeoutMillis = 4_000 }
                }
                // The finally block closes the client even when execute throws, and the exception
                // still reaches the outer catch.
                val resp = try { client.prepareRequest { method = HttpMethod.Get; url("$url/api/health") }.execute() } finally { client.close() }
                // Only exactly 200 counts as connected. A 204, for example, shows as "HTTP 204".
                if (resp.status == HttpStatusCode.OK)
                    update { copy(backendStatus = ConnStatus.Ok("Verbunden · $url")) }
                else
                    update { copy(backendStatus = ConnStatus.Err("HTTP ${resp.status.value}")) }
            } catch (e: Exception) {
                // Timeouts, refused connections and unparsable URLs all end up here as one
                // message.
                update { copy(backendStatus = ConnStatus.Err("Nicht erreichbar")) }
            }
        }
    }

    fun testScrobble() {
        val url = _state.value.scrobbleUrl.trim().trimEnd('/')
        if (url.isBlank()) { update { copy(scrobbleStatus = ConnStatus.Err("Scrobble URL eingeben")) }; return }
        update { copy(scrobbleStatus = ConnStatus.Checking) }
        viewModelScope.launch {
            try {
                // This works like testBackend but checks /scrobble/health. Inside run,
                // prepareRequest and close act on the new client.
                HttpClient(Android) {
                    install(HttpTimeout) { requestTimeoutMillis = 5_000; connectTimeoutMillis = 4_000 }
                }.run {
                    val resp = try { prepareRequest { method = HttpMethod.Get; url("$url/scrobble/health") }.execute() } finally { close() }
                    if (resp.status == HttpStatusCode.OK)
                        update { copy(scrobbleStatus = ConnStatus.Ok("Verbunden · $url")) }
                    else
                        update { copy(scrobbleStatus = ConnStatus.Err("HTTP ${resp.status.value}")) }
                }
            } catch (e: Exception) {
                update { copy(scrobbleStatus = ConnStatus.Err("Nicht erreichbar")) }
            }
        }
    }

    fun save() {
        val s = _state.value
        // isBlank also rejects input that is only whitespace. These three fields are otherwise
        // stored untrimmed.
        if (s.serverUrl.isBlank() || s.username.isBlank() || s.password.isBlank()) {
            update { copy(error = "Server, Benutzername und Passwort sind Pflichtfelder") }
            return
        }
        viewModelScope.launch {
            // Sets isSaving and clears any earlier error before the write starts.
            _state.value = s.copy(isSaving = true, error = null)
            try {
                // Normalisation differs by field: URLs only lose trailing slashes, while the
                // Last.fm and ABS keys lose surrounding whitespace.
                repo.saveAppSettings(PrefsStore.AppSettings(
                    serverUrl   = s.serverUrl,
                    username    = s.username,
                    password    = s.password,
                    lastFmKey   = s.lastFmKey.trim(),
                    backendUrl  = s.backendUrl.trimEnd('/'),
                    scrobbleUrl = s.scrobbleUrl.trimEnd('/'),
                    scrobbleMode = s.scrobbleMode,
                    showPlayCount = s.showPlayCount,
                    theme       = s.theme,
                    absUrl      = s.absUrl.trimEnd('/'),
                    absApiKey   = s.absApiKey.trim(),
                    absChapterTrackMode = s.absChapterTrackMode,
                    downloadWifiOnly    = s.downloadWifiOnly,
                    wischenWechseltTitel = s.wischenWechseltTitel
                ))
                // This runs only after the settings write succeeds. An exception from either call
                // is caught below.
                offlineRepo.netzbedingungAktualisieren()
                update { copy(isSaving = false, savedOk = true) }
            } catch (e: Exception) {
                // The error shown is the exception's message, which may be null.
                update { copy(isSaving = false, error = e.message) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // All three credential values are overwritten with empty strings. The screen state is
            // not changed here.
            repo.saveCredentials("", "", "")
        }
    }

    /**
     * Every setter reads the current value, applies block to it and writes the result back.
     */
    private fun update(block: SettingsUiState.() -> SettingsUiState) {
        _state.value = _state.value.block()
    }
}
