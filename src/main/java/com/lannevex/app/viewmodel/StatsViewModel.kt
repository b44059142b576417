package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Steuert den Statistik-Bereich:
 * Ansicht (Jahr/Monat/Gesamt), Navigation durch die Perioden und das
 * Laden der Zahlen für den gewählten Zeitraum aus dem Scrobble-Dienst.
 */
class StatsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = app.getApp().repository

    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state

    init {
        load()
    }

    fun setView(v: StatsView) {
        // Selecting the view that is already shown triggers no reload.
        if (v == _state.value.view) return
        _state.update { it.copy(view = v) }
        load()
    }

    /** Navigiert Jahr bzw. Monat vor/zurück. */
    fun step(dir: Int) {
        val s = _state.value
        when (s.view) {
            StatsView.YEAR -> _state.update { it.copy(year = it.year + dir) }
            StatsView.MONTH -> _state.update {
                // Months are zero-based as in Calendar (0 to 11), so stepping past either end
                // wraps into the next or previous year, e.g. month 11 plus 1 gives month 0 of
                // year+1. Only one wrap is applied, so dir is expected to be -1 or +1.
                var y = it.year; var m = it.month + dir
                if (m > 11) { m = 0; y++ }
                if (m < 0) { m = 11; y-- }
                it.copy(year = y, month = m)
            }
            StatsView.ALL -> return
        }
        load()
    }

    /** Ist die angezeigte Periode die aktuelle (kein Weiter-Schalten möglich)? */
    fun atCurrent(): Boolean {
        val s = _state.value
        val now = Calendar.getInstance()
        return when (s.view) {
            StatsView.YEAR -> s.year >= now.get(Calendar.YEAR)
            StatsView.MONTH -> s.year > now.get(Calendar.YEAR) ||
                (s.year == now.get(Calendar.YEAR) && s.month >= now.get(Calendar.MONTH))
            StatsView.ALL -> true
        }
    }

    /**
     * Ist die angezeigte Periode die erste mit abgespielten Titeln (kein
     * Zurück-Schalten möglich)?
     */
    fun atStart(): Boolean {
        val s = _state.value
        // While the first play is unknown, going back is never blocked.
        val first = s.firstPlayedAt ?: return false
        // firstPlayedAt is in Unix seconds, and Calendar needs milliseconds.
        val c = Calendar.getInstance().apply { timeInMillis = first * 1000L }
        val fy = c.get(Calendar.YEAR)
        val fm = c.get(Calendar.MONTH)
        return when (s.view) {
            StatsView.YEAR -> s.year <= fy
            StatsView.MONTH -> s.year < fy || (s.year == fy && s.month <= fm)
            StatsView.ALL -> false
        }
    }

    /** Startzeit (Unix, Sek.) eines Kalendertags, lokal interpretiert. */
    private fun startOf(year: Int, month: Int, day: Int): Long {
        val c = Calendar.getInstance().apply {
            // clear() first resets every field, including milliseconds, so the boundary lies
            // exactly on local midnight.
            clear(); set(year, month, day, 0, 0, 0)
        }
        return c.timeInMillis / 1000L
    }

    /** Von/Bis/Bucket für die aktuelle Ansicht. */
    private fun range(): Triple<Long, Long, String> {
        val s = _state.value
        val nowSec = System.currentTimeMillis() / 1000L
        return when (s.view) {
            StatsView.YEAR -> Triple(
                startOf(s.year, 0, 1),
                startOf(s.year + 1, 0, 1),
                "month"
            )
            StatsView.MONTH -> Triple(
                startOf(s.year, s.month, 1),
                startOf(s.year, s.month + 1, 1),
                "day"
            )
            // Von Unix-Zeit 0 bis jetzt (+1, exklusives Ende).
            StatsView.ALL -> Triple(0L, nowSec + 1L, "month")
        }
    }

    /** Laden der gewählten Periode; ein neues Laden bricht es ab. */
    private var loadJob: Job? = null

    private fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Any earlier error is cleared so a stale message does not remain during the new load.
            _state.update { it.copy(loading = true, error = null) }
            val cfg = repo.appSettingsFlow().first()
            if (cfg.scrobbleUrl.isBlank()) {
                // Kein Scrobble-Dienst hinterlegt.
                _state.update { it.copy(loading = false, configured = false) }
                return@launch
            }
            val (from, to, bucket) = range()
            // UTC-Offset der lokalen Zeitzone in Sekunden.
            val tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
            val result = repo.fetchScrobbleStats(from, to, tz, bucket, 10)
            // The fetch turns a cancellation into null, so a superseded load stops here.
            ensureActive()
            _state.update {
                if (result == null) it.copy(loading = false, error = "Scrobble-Dienst nicht erreichbar")
                else it.copy(
                    loading = false, configured = true,
                    firstPlayedAt = result.firstPlayedAt ?: it.firstPlayedAt,
                    stats = result
                )
            }
        }
    }
}
