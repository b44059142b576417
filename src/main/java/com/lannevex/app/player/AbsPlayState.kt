package com.lannevex.app.player

import com.lannevex.app.api.AbsChapter
import com.lannevex.app.api.AbsLibraryItem

/** Aktueller Zustand der laufenden Hörbuch-Wiedergabe */
data class AbsPlayState(
    val isLoading: Boolean = false,
    val isPlaying: Boolean = false,
    val item: AbsLibraryItem? = null,
    val chapters: List<AbsChapter> = emptyList(),
    val duration: Double = 0.0,
    val currentTime: Double = 0.0,
    val chapterIdx: Int = 0,
    val speed: Float = 1.0f,
    /** Schlummer-Timer: verbleibende Sekunden |  null = nicht aktiv */
    val sleepRemainingSecs: Int? = null,
    /** true = Kapitel als eigene Tracks abspielen */
    val chapterTrackMode: Boolean = false,
    /** Aktuelle ABS-Session-ID */
    val sessionId: String? = null,
    val error: String? = null,
)
