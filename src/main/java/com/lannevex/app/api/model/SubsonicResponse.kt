package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

// ── GENERIC RESPONSE WRAPPER ─────────────────────────────────────────────────

@Serializable
data class SubsonicResponse(
    val status: String,
    val version: String = "1.16.1",
    val error: SubsonicError? = null,
    // All possible response bodies nested as optional fields
    val musicFolders: MusicFoldersResult? = null,
    val albumList2: AlbumListResult? = null,
    val album: Album? = null,
    val artists: ArtistsResult? = null,
    val artist: Artist? = null,
    val searchResult3: SearchResult3? = null,
    val playlists: PlaylistsResult? = null,
    val playlist: PlaylistWithSongs? = null,
    val song: Song? = null,
    val starred2: Starred2? = null,
    val randomSongs: SongListResult? = null,
    val similarSongs2: SongListResult? = null,
    val scanStatus: ScanStatus? = null,
    val artistInfo2: ArtistInfo? = null,
    val topSongs: SongListResult? = null,
    val genres: GenresResult? = null,
    val songsByGenre: SongListResult? = null
)
