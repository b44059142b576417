package com.lannevex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import java.net.URLEncoder

/** Top-Level-Ziele der Navigation. */
internal enum class TopLevel(val route: String, val icon: ImageVector, val label: String) {
    /**
     * Routes must stay unique and stable, as they are the navigation keys; declaration order here
     * is the order entries are listed.
     */
    HOME("home", Icons.Default.Home, "Home"),
    LIBRARY("library", Icons.Default.LibraryMusic, "Bibliothek"),
    ERKUNDEN("erkunden", Icons.Default.Explore, "Erkunden"),
    STARRED("starred", Icons.Default.Favorite, "Favoriten"),
    ABS("abs", Icons.Default.Book, "Bücher"),
    SETTINGS("settings", Icons.Default.Settings, "Einst.");
}

/** Index des Top-Level-Ziels mit dieser Route, sonst -1. */
internal fun topLevelIndex(route: String?): Int = TopLevel.entries.indexOfFirst { it.route == route }

/**
 * Kodiert einen Routen-Abschnitt. Leerzeichen werden zu `%20`, nicht `+`, weil Navigation `+` beim
 * Dekodieren der Pfadargumente stehen lässt.
 */
internal fun encodeRoute(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
