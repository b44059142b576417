package com.lannevex.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-weiter Offline-Schalter aus den Einstellungen. */
object OfflineState {
    private val _manualOffline = MutableStateFlow(false)
    val manualOffline: StateFlow<Boolean> = _manualOffline.asStateFlow()

    fun setManualOffline(offline: Boolean) {
        _manualOffline.value = offline
    }
}
