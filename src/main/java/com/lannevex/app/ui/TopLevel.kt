package com.lannevex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Top-Level-Ziele der Navigation. */
private enum class TopLevel(val route: String, val icon: ImageVector, val label: String) {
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
