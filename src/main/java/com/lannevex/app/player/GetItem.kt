package com.lannevex.app.player

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult

import com.google.common.util.concurrent.SettableFuture

/**
 * Helper for getItem — resolves a single media item by ID asynchronously.
 */
suspend fun MusicService.getItem(
    mediaId: String,
    settable: SettableFuture<LibraryResult<MediaItem>>,
) {
    try {
        // An id with none of the known prefixes yields null and is answered with a bad-value
        // error, not an exception.
        val item: MediaItem? = when {
            mediaId.startsWith("album:") -> {
                val album = repo.getAlbum(mediaId.removePrefix("album:"))
                album.toMediaItem(repo)
            }
            mediaId.startsWith("playlist:") -> {
                val pl = repo.getPlaylist(mediaId.removePrefix("playlist:"))
                // Artwork is requested at 300 and is left unset when the playlist has no cover
                // art.
                val artUri = pl.coverArt?.let { repo.coverArtUrl(it, 300) }?.let { Uri.parse(it) }
                MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(pl.name)
                            .setArtworkUri(artUri)
                            .setIsPlayable(false)
                            .setIsBrowsable(true)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                            .build()
                    )
                    .build()
            }
            mediaId.startsWith("songctx:") -> {
                // The id after the prefix holds a context part, then '|', then the song id; with
                // no '|' the whole remainder is taken as the song id.
                val songId = mediaId.removePrefix("songctx:").substringAfter('|')
                val song = repo.getSong(songId)
                // The song's own id is replaced by the full songctx id so the item keeps its
                // context when resolved again.
                song.toMediaItem(repo).buildUpon().setMediaId(mediaId).build()
            }
            else -> null
        }
        if (item != null) {
            settable.set(LibraryResult.ofItem(item, null))
        } else {
            settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
        }
    } catch (e: Exception) {
        // Any lookup failure in the repository is reported as an unknown error.
        settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
    }
}
