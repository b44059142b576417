package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Artist

/** Override für [artist] holen – ein Fehler ergibt null statt eines Wurfs. */
internal suspend fun ArtistViewModel.fetchArtistOverride(artist: Artist) =
    runCatching { repo.getArtistOverride(artist.id) }.getOrNull()
