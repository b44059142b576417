/*
 * Holds the active palette as Compose snapshot state, so theme changes trigger recomposition
 * wherever a color was read. applyNsTheme overwrites every field except border and error. The
 * getNs functions expose the fields to the UI.
 */
package com.lannevex.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * All theme colors as observable state so switching themes triggers recomposition.
 */
object NsColors {
    /**
     * These initial values equal the first NS_THEMES entry, so colors are consistent before any
     * theme is applied.
     */
    var themeId   by mutableStateOf("dark-ocean")
    var accent    by mutableStateOf(Color(0xFF4F8EF7))
    var accentDim by mutableStateOf(Color(0xFF2A6CD6))
    var bg        by mutableStateOf(Color(0xFF070D14))
    var bg2       by mutableStateOf(Color(0xFF0C1520))
    var surface   by mutableStateOf(Color(0xFF182435))
    var surface2  by mutableStateOf(Color(0xFF1F2F42))
    var onSurface by mutableStateOf(Color(0xFFEDF2FF))
    var onSurface2 by mutableStateOf(Color(0xFF7088AA))
    var onSurface3 by mutableStateOf(Color(0xFF445566))

    // These don't change with theme
    var border  by mutableStateOf(Color(0x12FFFFFF))
    var error   by mutableStateOf(Color(0xFFCF6679))
}
