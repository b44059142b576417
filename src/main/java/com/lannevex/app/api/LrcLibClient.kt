package com.lannevex.app.api

fun parseLrc(lrc: String): List<LrcLine> {
    val regex = Regex("")
    return lrc.lines().mapNotNull { line ->
        val m = regex.find(line.trim()) ?: return@mapNotNull null
        val min = m.groupValues[1].toLong()
        val sec = m.groupValues[2].toLong()
        val centi = m.groupValues[3]
        // Two-digit fractions are hundredths, otherwise milliseconds.
        val ms = when (centi.length) {
            2 -> centi.toLong() * 10
            else -> centi.toLong()
        }
        val timeMs = min * 60_000L + sec * 1_000L + ms
        val text = m.groupValues[4].trim()
        if (text.isNotEmpty()) LrcLine(timeMs, text) else null
    }.sortedBy { it.timeMs }
}
