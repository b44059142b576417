package com.lannevex.app.viewmodel

/**
 * UiState für den Settings-Screen.
 */
data class SettingsUiState(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val lastFmKey: String = "",
    val backendUrl: String = "",
    val scrobbleUrl: String = "",
    val scrobbleMode: String = "30s",
    val showPlayCount: Boolean = false,
    val theme: String = "dark-ocean",
    val absUrl: String = "",
    val absApiKey: String = "",
    val absChapterTrackMode: Boolean = false,
    val downloadWifiOnly: Boolean = true,
    val wischenWechseltTitel: Boolean = true,
    val isSaving: Boolean = false,
    val savedOk: Boolean = false,
    val error: String? = null,
    val absStatus: ConnStatus = ConnStatus.Idle,
    val backendStatus: ConnStatus = ConnStatus.Idle,
    val scrobbleStatus: ConnStatus = ConnStatus.Idle
)
