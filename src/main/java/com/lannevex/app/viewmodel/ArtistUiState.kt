/*
 * Holds screen state as two immutable data classes, with ArtistUiState nesting an optional
 * PreviewPlayerState; a change is made by copy(), which builds a new instance that compares equal
 * to another by field values.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.ArtistInfo
import com.lannevex.app.api.model.ArtistOverride
import com.lannevex.app.api.model.ConcertEvent
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.Song

/**
 * A default-built instance has isLoading true, every plain list empty and every nullable field
 * null, except subAlbumTitle, which is an empty string. Nullable lists such as pendingShufflePlay
 * and subAlbumTracks can be either null or empty, so those are two distinct values.
 */
data class ArtistUiState(
    val artist: Artist?            = null,
    val info: ArtistInfo?          = null,
    val topSongs: List<Song>       = emptyList(),
    val isLoading: Boolean         = true,
    val error: String?             = null,
    val iAlbums: List<ItunesItem>  = emptyList(),
    val iTracks: List<ItunesItem>  = emptyList(),
    val itunesLoading: Boolean     = false,
    val isShuffling: Boolean       = false,
    val pendingShufflePlay: List<Song>? = null,
    val subAlbumItem: ItunesItem?  = null,
    val subAlbumTracks: List<ItunesItem>? = null,
    val subAlbumTitle: String      = "",
    val partialAlbum: PartialAlbumState? = null,
    val events: List<ConcertEvent> = emptyList(),
    val eventsError: String?       = null,
    val showEventsSheet: Boolean   = false,
    val fanCount: Long?            = null,
    val previewingId: Long?        = null,
    val downloadSheetItem: ItunesItem? = null,
    val pin: ArtistOverride?       = null,
    val pinnedImage: String?       = null,
    val pinnedRelated: List<ItunesItem> = emptyList(),
    val showPinPicker: Boolean     = false,
    val pinSearching: Boolean      = false,
    val pinCandidates: List<ItunesItem> = emptyList(),
    val previewPlayer: PreviewPlayerState? = null
)

/** What the preview mini-player shows: play state, position and length (ms) and the track's labels. */
data class PreviewPlayerState(
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Int = 30_000,
    val title: String = "",
    val artist: String = "",
    val artUrl: String? = null,
)
