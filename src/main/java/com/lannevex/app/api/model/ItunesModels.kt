package com.lannevex.app.api.model

import java.util.Locale

// Swaps the 100px artwork size in the URL for the 600px variant
fun ItunesItem.artworkHd(): String? = artworkUrl100
    ?.replace("100x100bb", "600x600bb")
    ?.replace("/100x100/", "/600x600/")

// The last image in the RSS entry is the largest one
fun ItunesRssEntry.artworkHd() = image.lastOrNull()?.label

// ── Fan count formatter ───────────────────────────────────────────────────────

fun fmtFanCount(n: Long): String = when {
    // German locale gives a comma decimal, so removeSuffix(",0") turns 2_000_000 into "2 Mio.",
    // 1_500_000 into "1,5 Mio.", and 12345 into "12.345".
    n >= 1_000_000 -> String.format(Locale.GERMAN, "%.1f", n / 1_000_000.0).removeSuffix(",0") + " Mio."
    else           -> String.format(Locale.GERMAN, "%,d", n)
}
