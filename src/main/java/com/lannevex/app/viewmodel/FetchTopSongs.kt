package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Artist

/** Top-Songs für [artist] – bei einem Fehler eine leere Liste. */
internal suspend fun ArtistViewModel.fetchTopSongs(artist: Artist) =
    runCatching { repo.getTopSongs(artist.name, artist.id) }.getOrElse { emptyList() }
