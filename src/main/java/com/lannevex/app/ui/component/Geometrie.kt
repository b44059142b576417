package com.lannevex.app.ui.component

/** Gemessene Geometrie des Daumens als reine Float-Werte. */
internal data class Geometrie(
    val maxIndex: Float,
    val frei: Float,
    val daumenY: Float,
    val daumenPx: Float,
    val spiel: Float,
)
