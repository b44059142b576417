package com.lannevex.app.data

/**
 * Eintrag im Benachrichtigungs-Panel für einen Import-/Download-Auftrag; status ist "pending",
 * "done" oder "error". Die nav*-Felder sagen, wohin ein Klick führt.
 */
data class AppNotification(
    val id: String,
    val title: String,
    val artist: String,
    val status: String,
    val message: String? = null,
    val read: Boolean = false,
    val navType: String = "",
    val navAlbum: String = "",
    val navArtist: String = "",
    val navId: String = "",
) {
    /** Playlist-Ziel, wenn der Eintrag zu einer Playlist führt. */
    val playlistId: String? get() = navId.takeIf { navType == "playlist" && it.isNotBlank() }
}
