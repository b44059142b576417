package com.lannevex.app.viewmodel

/** Artist-Info holen – ein Fehler ergibt null statt eines Wurfs. */
internal suspend fun ArtistViewModel.fetchArtistInfo(artistId: String) =
    runCatching { repo.getArtistInfo(artistId) }.getOrNull()
