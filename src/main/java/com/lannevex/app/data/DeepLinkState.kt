package com.lannevex.app.data

import android.net.Uri
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach

/** Puffert den zuletzt empfangenen Deep-Link, bis die Navigation ihn abholt. */
object DeepLinkState {
    private val _pending = MutableStateFlow<Uri?>(null)

    /** Liefert einen gepufferten Link genau einmal aus (danach null), auch nach einer Neukomposition. */
    val pending: Flow<Uri?> = _pending.onEach { if (it != null) _pending.compareAndSet(it, null) }

    /** Nimmt einen Link aus einem Intent an; null wird ignoriert. */
    fun offer(uri: Uri?) {
        if (uri != null) _pending.value = uri
    }
}
