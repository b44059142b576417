/*
 * Converts Dz track, album and artist records into ItunesItem and ItunesRssEntry shapes so they
 * can be used wherever those types are expected. Each converter sets fixed wrapperType and kind
 * strings, and picks images through the private fallback helpers.
 */
package com.lannevex.app.api.model

/**
 * Takes the first non-null of cover_xl, cover_big and cover_medium, and is null only when all
 * three are null.
 */
private fun DzAlbum.coverXl(): String? = cover_xl ?: cover_big ?: cover_medium
private fun DzArtist.pictureXl(): String? = picture_xl ?: picture_big ?: picture_medium

/**
 * Duration 215 becomes trackTimeMillis 215000; artwork falls back to the artist picture when the
 * album or its cover is missing.
 */
fun DzTrack.toItunesItem(): ItunesItem = ItunesItem(
    wrapperType = "track",
    kind = "song",
    artistId = artist?.id,
    collectionId = album?.id,
    trackId = id,
    artistName = artist?.name,
    collectionName = album?.title,
    trackName = title,
    artworkUrl100 = album?.coverXl() ?: artist?.pictureXl(),
    previewUrl = preview,
    trackTimeMillis = duration?.times(1000),
    trackNumber = track_position
)

/**
 * Genre is the first entry of genres.data, or null when that list is empty or absent.
 */
fun DzAlbum.toItunesItem(): ItunesItem = ItunesItem(
    wrapperType = "collection",
    kind = "album",
    artistId = artist?.id,
    collectionId = id,
    artistName = artist?.name,
    collectionName = title,
    artworkUrl100 = coverXl(),
    releaseDate = release_date,
    primaryGenreName = genres?.data?.firstOrNull()?.name,
    trackCount = nb_tracks
)

fun DzArtist.toItunesItem(): ItunesItem = ItunesItem(
    wrapperType = "artist",
    artistId = id,
    artistName = name,
    artworkUrl100 = pictureXl(),
    fanCount = nb_fan
)

/**
 * Album fields come from the passed album, and its artist stands in when the track has none. A
 * null track_position becomes index + 1, so index 0 gives 1.
 */
fun DzTrack.toAlbumTrackItem(album: DzAlbum, index: Int): ItunesItem = ItunesItem(
    wrapperType = "track",
    kind = "song",
    artistId = artist?.id ?: album.artist?.id,
    collectionId = album.id,
    trackId = id,
    artistName = artist?.name ?: album.artist?.name,
    collectionName = album.title,
    trackName = title,
    artworkUrl100 = album.coverXl(),
    previewUrl = preview,
    trackTimeMillis = duration?.times(1000),
    releaseDate = album.release_date,
    primaryGenreName = album.genres?.data?.firstOrNull()?.name,
    trackCount = album.nb_tracks,
    trackNumber = track_position ?: (index + 1)
)

/**
 * The image list is empty when no cover exists; the album id is carried as a string.
 */
fun DzAlbum.toRssEntry(): ItunesRssEntry = ItunesRssEntry(
    name = ItunesLabel(title),
    artist = ItunesLabel(artist?.name),
    image = listOfNotNull(coverXl()?.let { ItunesLabel(it) }),
    id = ItunesId(attributes = ItunesIdAttributes(this.id?.toString()))
)
