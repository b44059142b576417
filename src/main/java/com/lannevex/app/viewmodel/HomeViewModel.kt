/*
 * Builds the home screen state by loading five album and genre lists at once from the repository,
 * picking a hero album and ordering genres, then publishing everything as one HomeUiState through
 * a StateFlow. The username comes separately from the settings flow and is merged in with copy, so
 * both paths write into the same state. The settings collection starts before the first load, and
 * load can be called again to refresh.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = getApp(app).repository
    /**
     * Starts with isLoading true so the UI shows a loading state before the first load finishes.
     */
    private val _state = MutableStateFlow(HomeUiState(isLoading = true))
    val state: StateFlow<HomeUiState> = _state

    init {
        // Reagiere auf Username-Änderungen aus den Settings
        viewModelScope.launch {
            // Runs for the lifetime of viewModelScope; copy changes only the username and leaves
            // any loaded lists as they are.
            repo.appSettingsFlow().collect { s ->
                _state.value = _state.value.copy(username = s.username)
            }
        }
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Copying keeps the previous lists visible during a refresh while clearing an old
            // error.
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // ── ALLE Requests parallel starten ───────────────────────────
                // async{} startet die Netzwerk-Calls gleichzeitig statt nacheinander.
                // Alle laufen im Hintergrund während wir darauf warten.
                val recentDef      = async { runCatching { repo.getRecentAlbums(20) } }
                // Each call is wrapped in runCatching, so a failing request completes its Deferred
                // with a failed Result instead of throwing from await or cancelling the other
                // requests.
                val recentlyPlayedDef = async { runCatching { repo.getRecentlyPlayedAlbums(5) } }
                val frequentDef    = async { runCatching { repo.getFrequentAlbums(20) } }
                val randomDef      = async { runCatching { repo.getRandomAlbums(20) } }
                val genresDef      = async { runCatching { repo.getGenres() } }

                // ── Ergebnisse nacheinander awaiten ──────────────────────────
                val recentResult = recentDef.await()
                // Awaiting in sequence does not slow things down, because all requests are already
                // running; the total wait is roughly that of the slowest one.
                val recentlyPlayedResult = recentlyPlayedDef.await()
                val frequentResult = frequentDef.await()
                val randomResult = randomDef.await()
                val genresResult = genresDef.await()

                // Recent hat Fehler → vollständiger Fehlerzustand
                if (recentResult.isFailure) {
                    _state.value = HomeUiState(
                        username = _state.value.username,
                        error = recentResult.exceptionOrNull()?.message
                    )
                    // Only a failed recent list aborts the load; a fresh HomeUiState keeps the
                    // username collected from settings and sets isLoading back to its default.
                    return@launch
                }

                // Fehlgeschlagene übrige Ergebnisse werden zu leeren Listen
                val recent = recentResult.getOrElse { emptyList() }
                // Failed secondary sections simply show as empty rows.
                val recentlyPlayed = recentlyPlayedResult.getOrElse { emptyList() }
                val frequent = frequentResult.getOrElse { emptyList() }
                val random = randomResult.getOrElse { emptyList() }
                val genres = genresResult.getOrElse { emptyList() }

                // Hero: Zufalls-Pick aus den Top 5 meistgespielten + 5 zuletzt gespielten (ohne Duplikate)
                val frequentIds = frequent.take(5).map { it.id }.toSet()
                val seen = mutableSetOf<String>()
                // For example, a frequent top five of A, B, C, D, E and recently played C, F give
                // the pool A, B, C, D, E, F, because seen.add returns false for the repeated C;
                // blank ids are dropped.
                val pool = (frequent.take(5) + recentlyPlayed.take(5))
                    .filter { it.id.isNotBlank() && seen.add(it.id) }
                // Null only when the pool is empty.
                val hero = pool.randomOrNull()
                val heroLabel = when {
                    // An album found in both lists gets the frequent label because that check
                    // comes first; a null hero falls to the else label.
                    hero != null && frequentIds.contains(hero.id) -> "MEISTGESPIELT"
                    else -> "ZULETZT GEHÖRT"
                }
                // Genres with no songs are hidden; song counts 3, 0, 12 become 12, 3.
                val sortedGenres = genres
                    .filter { it.songCount > 0 }
                    .sortedByDescending { it.songCount }

                _state.value = _state.value.copy(
                    heroAlbum = hero,
                    heroLabel = heroLabel,
                    recentAlbums = recent,
                    recentlyPlayedAlbums = recentlyPlayed,
                    frequentAlbums = frequent,
                    randomAlbums = random,
                    genres = sortedGenres,
                    isLoading = false,
                    error = null,
                )
            } catch (e: Exception) {
                // Catches exceptions thrown outside the runCatching blocks and resets every list
                // while keeping the username.
                _state.value = HomeUiState(username = _state.value.username, error = e.message)
            }
        }
    }
}
