package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.ArtistKonzert
import com.lannevex.app.api.model.ArtistRelease

/** UI-Zustand der Artist-Neuigkeiten. */
data class ArtistNewsUiState(
    /** Aktiver Reiter. */
    val reiter: NewsReiter = NewsReiter.RELEASES,
    val releases: List<ArtistRelease> = emptyList(),
    /** Konzerte der Artists. Startet leer. */
    val konzerte: List<ArtistKonzert> = emptyList(),
    /** Es ist kein API-Schluessel vorhanden. */
    val keinSchluessel: Boolean = false,
    /** Ids der bereits vorhandenen Eintraege. */
    val vorhanden: Set<String> = emptySet(),
    /** Titel ohne sichere Zuordnung. */
    val ohneZuordnung: List<String> = emptyList(),
    /** Zeitraum in Tagen. */
    val tage: Int = 90,
    val isLoading: Boolean = true,
    /** Es gibt keine gefolgten Artists. */
    val keineGefolgten: Boolean = false,
    /** Backend nicht verbunden. */
    val keinBackend: Boolean = false,
    val error: String? = null,
)
