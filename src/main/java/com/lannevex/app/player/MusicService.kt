package com.lannevex.app.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository

// ─── Song → MediaItem ────────────────────────────────────────────────────────

fun Song.toMediaItem(repo: MusicRepository): MediaItem {
    // Missing coverArt or a null URL from the repository leaves the artwork unset instead of
    // failing.
    val artUri = coverArt?.let { repo.coverArtUrl(it, 512)?.let(Uri::parse) }
    // A null stream URL gives an item with no URI, which the player cannot play.
    val streamUri = repo.streamUrl(id)?.let(Uri::parse)
    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(streamUri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(artUri)
                .setTrackNumber(track)
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build(),
        )
        .build()
}

/** Erstellt einen browsierbaren Container-MediaItem für ein Album */
fun Album.toMediaItem(repo: MusicRepository): MediaItem {
    // The "album:" prefix keeps album ids from colliding with song ids in the same media tree;
    // albums are both playable and browsable.
    val artUri = coverArt?.let { repo.coverArtUrl(it, 300)?.let(Uri::parse) }
    return MediaItem.Builder()
        .setMediaId("album:$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(name)
                .setArtist(artist)
                .setArtworkUri(artUri)
                .setIsPlayable(true)
                .setIsBrowsable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_ALBUM)
                .build(),
        )
        .build()
}

/** Erstellt einen browsierbaren Container-MediaItem für eine Playlist */
fun Playlist.toMediaItem(repo: MusicRepository): MediaItem {
    // Playlists use the "playlist:" prefix and are browsable only, not playable as a whole.
    val artUri = coverArt?.let { repo.coverArtUrl(it, 300)?.let(Uri::parse) }
    return MediaItem.Builder()
        .setMediaId("playlist:$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(name)
                .setArtworkUri(artUri)
                .setIsPlayable(false)
                .setIsBrowsable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                .build(),
        )
        .build()
}
