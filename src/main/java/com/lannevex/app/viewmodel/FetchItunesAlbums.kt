package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient

/** Alben per `iTunes lookup` – bei einem Fehler oder fehlender [artistId] eine leere Liste. */
internal suspend fun fetchItunesAlbums(artistId: Long?) =
    runCatching { ItunesClient.lookupArtistAlbums(artistId!!) }.getOrElse { emptyList() }
