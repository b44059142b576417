/*
 * Declares the fixed list of color themes and the code that makes one of them current.
 * applyNsTheme looks a theme up by id and copies its colors into the NsColors state object. The
 * getNs functions then read from that object rather than from the list. Until applyNsTheme runs,
 * readers see the NsColors defaults, which match the first theme.
 */
package com.lannevex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Order matters: the first entry is the fallback in applyNsTheme.
 */
val NS_THEMES: List<NsTheme> = listOf(
    NsTheme("dark-ocean","Dark Ocean",  Color(0xFF4F8EF7),Color(0xFF2A6CD6),Color(0xFF070D14),Color(0xFF0C1520),Color(0xFF182435),Color(0xFF1F2F42),Color(0xFFEDF2FF),Color(0xFF7088AA),Color(0xFF445566)),
    NsTheme("dark-amber","Dark Amber",  Color(0xFFE8A020),Color(0xFFC07010),Color(0xFF07070F),Color(0xFF0D0D1A),Color(0xFF1A1A2E),Color(0xFF22223A),Color(0xFFF0EEFC),Color(0xFF8888AA),Color(0xFF555577)),
    NsTheme("forest",   "Forest",       Color(0xFF4CAF7D),Color(0xFF2D7A52),Color(0xFF060D08),Color(0xFF0B1410),Color(0xFF162218),Color(0xFF1D2E20),Color(0xFFEDFAF2),Color(0xFF7A9E85),Color(0xFF455C4A)),
    NsTheme("rose-pine","Ros\u00e9 Pine",    Color(0xFFEB6F92),Color(0xFFB8415E),Color(0xFF191724),Color(0xFF1F1D2E),Color(0xFF21202E),Color(0xFF403D52),Color(0xFFE0DEF4),Color(0xFF908CAA),Color(0xFF6E6A86)),
    NsTheme("jade-green","Jade",        Color(0xFF2ECC71),Color(0xFF1F9E55),Color(0xFF07100C),Color(0xFF0C1813),Color(0xFF162A21),Color(0xFF1E3A2D),Color(0xFFE8FFF1),Color(0xFF8FBFA4),Color(0xFF557A63)),
    NsTheme("violet",   "Violet",       Color(0xFFA78BFA),Color(0xFF7C5CF0),Color(0xFF0D0916),Color(0xFF140E20),Color(0xFF221835),Color(0xFF2D2145),Color(0xFFF2EDFF),Color(0xFF9B8BBD),Color(0xFF655780)),
    NsTheme("crimson",  "Crimson",      Color(0xFFE05263),Color(0xFFB03445),Color(0xFF120708),Color(0xFF1A0B0D),Color(0xFF2B1316),Color(0xFF3A1A1E),Color(0xFFFFEEF0),Color(0xFFBF8D94),Color(0xFF7D545C)),
)

/**
 * Each getter reads Compose state, so a composable that calls it recomposes when applyNsTheme
 * changes that color.
 */
fun getNsBackground(): Color = NsColors.bg
fun getNsBg2(): Color = NsColors.bg2
fun getNsSurface(): Color = NsColors.surface
fun getNsSurface2(): Color = NsColors.surface2
fun getNsAccent(): Color = NsColors.accent
fun getNsAccentDim(): Color = NsColors.accentDim
fun getNsOnSurface(): Color = NsColors.onSurface
fun getNsOnSurface2(): Color = NsColors.onSurface2
fun getNsOnSurface3(): Color = NsColors.onSurface3
/**
 * Border and error come from NsColors only; no theme entry supplies them.
 */
fun getNsBorder(): Color = NsColors.border
fun getNsError(): Color = NsColors.error

fun applyNsTheme(themeId: String) {
    // An id not in the list, such as "sepia", selects NS_THEMES[0], "dark-ocean".
    val t = NS_THEMES.find { it.id == themeId } ?: NS_THEMES[0]
    NsColors.apply {
        // The stored id is the matched theme's id, so after a fallback it holds "dark-ocean", not
        // the requested id.
        this.themeId = t.id
        // Each assignment is its own state write; border and error keep their values.
        accent = t.accent; accentDim = t.accentDim; bg = t.bg; bg2 = t.bg2
        surface = t.surface; surface2 = t.surface2; onSurface = t.onSurface
        onSurface2 = t.onSurface2; onSurface3 = t.onSurface3
    }
}
