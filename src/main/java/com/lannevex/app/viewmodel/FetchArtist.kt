package com.lannevex.app.viewmodel

/** Lädt die nötige Artist-Metadata – danach haben wir eine id für alles Weitere. */
internal suspend fun ArtistViewModel.fetchArtist(artistId: String) = repo.getArtist(artistId)
