package com.lannevex.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lannevex.app.R

/** Outfit (res/font), Schrift der Oberfläche. */
val Outfit: FontFamily = FontFamily(
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_bold, FontWeight.Bold),
)

/** Wie [Outfit]. */
@get:JvmName("outfitFamily") val outfit: FontFamily get() = Outfit

/** JetBrains Mono (res/font), für Zahlen und Zeiten. */
val JetBrainsMono: FontFamily = FontFamily(Font(R.font.jetbrains_mono_regular, FontWeight.Normal))

/** Wie [JetBrainsMono]. */
@get:JvmName("jetBrainsMonoFamily") val jetBrainsMono: FontFamily get() = JetBrainsMono
