package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient

/**
 * Top-10-Tracks per `iTunes lookup` – bei einem Fehler oder fehlender
 * [artistId] eine leere Liste.
 */
internal suspend fun fetchItunesTracks(artistId: Long?) =
    runCatching { ItunesClient.lookupArtistTopTracks(artistId!!, 10) }.getOrElse { emptyList() }
