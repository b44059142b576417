/*
 * Turns a duration in seconds into a short German label.
 */
package com.lannevex.app.ui

import kotlin.math.max
import kotlin.math.roundToInt

/** Gesamtdauer lesbar: "45 Min." oder "1 Std. 10 Min.". */
fun formatGesamtdauer(sekunden: Int): String {
    // Negative input counts as zero and seconds round to whole minutes, so 3630 s becomes 61 min
    // and then "1 Std. 1 Min.".
    val min = (max(sekunden, 0) / 60.0).roundToInt()
    if (min < 60) return "$min Min."
    val std = min / 60
    val rest = min % 60
    return if (rest > 0) "$std Std. $rest Min." else "$std Std."
}
