package com.lannevex.app.data

import com.lannevex.app.api.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-weiter Favoriten-Zustand: eine reaktive id -> gefaellt-Map (Songs, Alben, Kuenstler),
 * die ueber den eigentlichen Snapshot gelegt wird.
 */
object StarState {
    private val _overrides = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val overrides: StateFlow<Map<String, Boolean>> = _overrides.asStateFlow()

    /** true/false = bewusstes Override, null = bleibt beim urspruenglichen starred-Flag des Snapshots. */
    fun isStarred(song: Song): Boolean = overrides.value[song.id] ?: (song.starred != null)

    /** Variante fuer Stellen, die statt eines Song-Objekts nur id + starred-Flag haben. */
    fun isStarred(songId: String, fallback: Boolean): Boolean = overrides.value[songId] ?: fallback

    /**
     * Optimistischer Toggle: die Map wird sofort aktualisiert; schlaegt der Backend-Aufruf fehl,
     * wird der vorherige Zustand wiederhergestellt.
     */
    fun toggle(repo: MusicRepository, scope: CoroutineScope, id: String, fallbackStarred: Boolean) {
        // An existing override wins over the caller's fallback, so repeated toggles flip the last
        // shown state.
        val current = overrides.value[id] ?: fallbackStarred
        val next = !current
        // Set before the backend call so the UI changes at once.
        _overrides.value = overrides.value + (id to next)
        scope.launch {
            val result = runCatching { if (next) repo.star(id) else repo.unstar(id) }
            if (result.isFailure) {
                // Restores the pre-toggle value; this also overwrites any newer toggle of the same
                // id made meanwhile.
                _overrides.value = overrides.value + (id to current)
            }
        }
    }
}
