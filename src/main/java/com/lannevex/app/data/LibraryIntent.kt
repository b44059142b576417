package com.lannevex.app.data

/** Wunsch an die Bibliothek beim nächsten Öffnen. */
object LibraryIntent {
    /** Bibliothek soll nur gefolgte Künstler zeigen. */
    @Volatile
    var oeffneGefolgte: Boolean = false

    /** Eine Playlist wurde auf ihrer Seite geändert; die Bibliothek lädt ihre Playlisten neu. */
    @Volatile
    var playlistsGeaendert: Boolean = false
}
