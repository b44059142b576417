package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient

/**
 * Top-10-Tracks per `iTunes lookup` – bei einem Fehler oder fehlender
 * [pinnedId] eine leere Liste.
 */
internal suspend fun fetchItunesTracks(pinnedId: Long?) =
    runCatching { ItunesClient.lookupArtistTopTracks(pinnedId!!, 10) }.getOrElse { emptyList() }
