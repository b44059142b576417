/*
 * Converts a stored download row back into the API Song model; local file and cover paths are not
 * carried over.
 */
package com.lannevex.app.offline

import com.lannevex.app.api.model.Song

fun DownloadedTrackEntity.toSong() = Song(
    id          = songId,
    title       = title,
    album       = album,
    albumId     = albumId,
    artist      = artist,
    artistId    = artistId,
    track       = track,
    year        = year,
    genre       = genre,
    coverArt    = coverArt,
    duration    = duration,
    suffix      = suffix,
    contentType = contentType,
    bitRate     = bitRate,
    starred     = starred,
)
