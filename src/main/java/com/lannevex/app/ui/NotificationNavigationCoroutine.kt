/*
 * Handles a tapped app notification by navigating to its target. A playlist route is used when the
 * notification names one. Otherwise an album is looked up by name through a repository search and
 * matched on normalized name and artist, with a name-only fallback when no artist was given. If no
 * album matches, a toast reports that it was not found. runCatching swallows every exception.
 */
package com.lannevex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.lannevex.app.data.AppNotification
import com.lannevex.app.data.MusicRepository

internal suspend fun notificationNavigationCoroutine(
    n: AppNotification,
    navController: NavHostController,
    repo: MusicRepository,
    context: Context,
) {
    runCatching {
        when {
            // A playlist target needs both the type "playlist" and a non-blank id; if neither
            // branch applies, nothing happens.
            n.navType == "playlist" && n.navId.isNotBlank() ->
                navController.navigate("playlist/${n.navId}")
            n.navAlbum.isNotBlank() -> {
                val albums = repo.search(n.navAlbum).album
                // This lowercases and trims, and it is used for album names as well as artists.
                fun String.normArtist() = lowercase().trim()
                // Example: " The Band" becomes "the band", which matches an album artist "The Band
                // feat. X" because the normalized album artist contains it.
                val notifArtistNorm = n.navArtist.normArtist()
                // Exakter Treffer: Albumname UND Artist müssen passen.
                // Artist-Vergleich per Gleichheit oder contains in beide Richtungen.
                var found = albums.firstOrNull { album ->
                    val albumArtistNorm = (album.artist ?: "").normArtist()
                    // A blank artist on either side never matches here, since contains("") would
                    // accept any album.
                    album.name.normArtist() == n.navAlbum.normArtist() &&
                        notifArtistNorm.isNotBlank() && albumArtistNorm.isNotBlank() &&
                        (albumArtistNorm == notifArtistNorm ||
                         albumArtistNorm.contains(notifArtistNorm) ||
                         notifArtistNorm.contains(albumArtistNorm))
                }
                // Fallback nur wenn KEIN Artist erwartet war
                if (found == null && n.navArtist.isBlank()) {
                    // Only the first album with an equal name is taken, so with duplicate names
                    // the search order decides.
                    found = albums.firstOrNull { it.name.normArtist() == n.navAlbum.normArtist() }
                }
                // Navigation uses the matched album's id, not the notification's album name.
                if (found != null) navController.navigate("album/${found.id}")
                else Toast.makeText(context, "Album noch nicht gefunden — evtl. wird die Library gerade gescannt", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
