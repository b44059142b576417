package com.lannevex.app.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * Farbwerte unter den Namen, die die Screens lesen. Sie lesen [NsColors] bei jedem Zugriff, damit ein
 * Themenwechsel neu zeichnet. Die JVM-Namen weichen aus, weil `getNsX()` in Color.kt schon existiert.
 */

/** Akzentfarbe des Themes. */
@get:JvmName("nsAccentValue") val nsAccent: Color get() = NsColors.accent
/** Hintergrund. */
@get:JvmName("nsBackgroundValue") val nsBackground: Color get() = NsColors.bg
/** Rahmen. */
@get:JvmName("nsBorderValue") val nsBorder: Color get() = NsColors.border
/** Fehlerfarbe. */
@get:JvmName("nsErrorValue") val nsError: Color get() = NsColors.error
/** Text auf Flächen. */
@get:JvmName("nsOnSurfaceValue") val nsOnSurface: Color get() = NsColors.onSurface
/** Zweitrangiger Text. */
@get:JvmName("nsOnSurface2Value") val nsOnSurface2: Color get() = NsColors.onSurface2
/** Drittrangiger Text. */
@get:JvmName("nsOnSurface3Value") val nsOnSurface3: Color get() = NsColors.onSurface3
/** Fläche. */
@get:JvmName("nsSurfaceValue") val nsSurface: Color get() = NsColors.surface
/** Zweite Fläche. */
@get:JvmName("nsSurface2Value") val nsSurface2: Color get() = NsColors.surface2

/** Wie [nsAccent]. */
@get:JvmName("NsAccentValue") val NsAccent: Color get() = NsColors.accent
/** Wie [nsBackground]. */
@get:JvmName("NsBackgroundValue") val NsBackground: Color get() = NsColors.bg
/** Wie [nsBorder]. */
@get:JvmName("NsBorderValue") val NsBorder: Color get() = NsColors.border
/** Wie [nsOnSurface]. */
@get:JvmName("NsOnSurfaceValue") val NsOnSurface: Color get() = NsColors.onSurface
/** Wie [nsOnSurface2]. */
@get:JvmName("NsOnSurface2Value") val NsOnSurface2: Color get() = NsColors.onSurface2
/** Wie [nsSurface]. */
@get:JvmName("NsSurfaceValue") val NsSurface: Color get() = NsColors.surface
/** Wie [nsSurface2]. */
@get:JvmName("NsSurface2Value") val NsSurface2: Color get() = NsColors.surface2
