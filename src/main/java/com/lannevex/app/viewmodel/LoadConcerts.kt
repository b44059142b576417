package com.lannevex.app.viewmodel

import android.util.Log
import com.lannevex.app.api.EventsClient
import com.lannevex.app.api.model.Artist

/**
 * Lädt Konzerte für [artist] über das Backend. Bei Erfolg sind es genau die
 * Konzerte dieses Künstlers. Schlägt der Abruf fehl, wird die Liste geleert und
 * `eventsError` mit der Fehlermeldung gesetzt.
 */
internal suspend fun ArtistViewModel.loadConcerts(artist: Artist) {
    // The URL is read outside runCatching, so an exception from getBackendUrl propagates to the
    // caller instead of setting eventsError.
    val url = repo.getBackendUrl()
    runCatching {
        EventsClient.fetchEvents(backendUrl = url, artistName = artist.name)
    }.onSuccess { events ->
        _state.value = _state.value.copy(events = events, eventsError = null)
    }.onFailure { e ->
        Log.w("LanneVex", "Konzert-Fetch fehlgeschlagen für ${artist.name}", e)
        // Old concerts are cleared so they never show beside the error. If the message is null,
        // toString() gives a non-null text.
        _state.value = _state.value.copy(
            events = emptyList(),
            eventsError = e.message ?: e.toString()
        )
    }
}
