package com.lannevex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Ein Farbschema der App (Reihenfolge wie in [NS_THEMES]). */
data class NsTheme(
    val id: String,
    val name: String,
    val accent: Color,
    val accentDim: Color,
    val bg: Color,
    val bg2: Color,
    val surface: Color,
    val surface2: Color,
    val onSurface: Color,
    val onSurface2: Color,
    val onSurface3: Color,
)

/** MaterialTheme (dunkel) in den Farben des aktiven Themes, für Stellen, die `MaterialTheme.colorScheme` lesen. */
@Composable
fun LanneVexTheme(content: @Composable () -> Unit) {
    /**
     * Always a dark scheme built from the active NsColors. Roles not listed here, such as
     * secondary, keep darkColorScheme's defaults.
     */
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = NsColors.accent, background = NsColors.bg, surface = NsColors.surface,
            onBackground = NsColors.onSurface, onSurface = NsColors.onSurface,
            onSurfaceVariant = NsColors.onSurface2, outline = NsColors.onSurface3, error = NsColors.error,
        ),
        content = content,
    )
}
