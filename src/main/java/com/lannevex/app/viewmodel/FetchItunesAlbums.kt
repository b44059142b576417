package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient

/** Alben per `iTunes lookup` – bei einem Fehler oder fehlender [pinnedId] eine leere Liste. */
internal suspend fun fetchItunesAlbums(pinnedId: Long?) =
    runCatching { ItunesClient.lookupArtistAlbums(pinnedId!!) }.getOrElse { emptyList() }
