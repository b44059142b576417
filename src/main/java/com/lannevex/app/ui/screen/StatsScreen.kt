/*
 * Draws a statistics dashboard from the `StatsViewModel`'s state, which is collected as Compose
 * state so each new state causes recomposition. The header tabs and period arrows only call
 * `setView`, `step`, `atStart` and `atCurrent` on the view model, so the screen keeps no period
 * state of its own. Below the header, a `when` chooses exactly one body in a fixed order: a
 * spinner, a setup hint, an error, an empty hint, or the full `StatsContent`. `StatsContent` turns
 * one `ScrobbleStats` value into tiles, a scrollable bar chart, ranked lists and 24-hour bars,
 * using the small formatting helpers at the end of the file for times and bucket labels.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.ScrobbleStats
import com.lannevex.app.api.model.StatBucket
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.StatsView
import com.lannevex.app.viewmodel.StatsViewModel

/**
 * Statistik-Dashboard aus dem Scrobble-Dienst: Header (Titel, View-Tabs, Perioden-Pfeile),
 * drei Kennzahlen, Verlauf, Top-Listen und Hör-Uhr. Leerzustände (Laden, nicht
 * konfiguriert, Fehler, keine Wiedergaben) rendert der Screen selbst.
 */
@Composable
fun StatsScreen(
    coverUrl: (String) -> String,
    onBack: () -> Unit,
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (String) -> Unit = {},
    vm: StatsViewModel = viewModel(),
) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, and
    // every emitted state recomposes the whole screen below.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(nsBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: Zurück + Titel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = nsOnSurface)
            }
            Text(
                text = "Meine Statistiken",
                color = nsOnSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfit,
            )
        }

        // View-Tabs + Perioden-Navigation
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each tab is a pair of a view value and its label; the tab equal to `state.view` is
            // drawn as selected. A click only forwards the choice to the view model, and the new
            // state comes back through `state`.
            listOf(StatsView.ALL to "Alles", StatsView.YEAR to "Jahr", StatsView.MONTH to "Monat")
                .forEach { (v, lbl) ->
                    val on = v == state.view
                    // Modifier order matters here: the clip with a very large corner radius makes
                    // a pill shape, background and click ripple follow that pill, and the padding
                    // after `clickable` makes the whole padded pill the touch target.
                    Text(
                        text = lbl,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (on) nsAccent else Color.Transparent)
                            .clickable { vm.setView(v) }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (on) Color.White else nsOnSurface2,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = outfit,
                    )
                }
            // Period navigation only makes sense for YEAR and MONTH. The weighted spacer takes all
            // leftover width, so the arrows and the label sit at the right end of the row.
            if (state.view != StatsView.ALL) {
                Spacer(modifier = Modifier.weight(1f))
                // The back arrow is disabled when the view model reports the first period.
                // `step(-1)` moves one period back in the current view.
                StepArrow("\u2039", enabled = !vm.atStart(), onClick = { vm.step(-1) })
                // `state.month` is used directly as an index into MONTHS, so it has to be in 0..11
                // with 0 meaning Januar. For example, month 2 yields "März" followed by the year;
                // a value outside that range would throw an index exception.
                val periodLabel = if (state.view == StatsView.YEAR) {
                    state.year.toString()
                } else {
                    "${MONTHS[state.month]} ${state.year}"
                }
                Text(
                    text = periodLabel,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = nsOnSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = outfit,
                )
                // The forward arrow is disabled once the view model reports the current period, so
                // the user cannot step into the future.
                StepArrow("\u203a", enabled = !vm.atCurrent(), onClick = { vm.step(1) })
            }
        }

        when {
            // The branch order is the rule here. Loading wins, so stale errors or stats are hidden
            // while a reload runs. The configuration check comes before the error check. A null
            // `stats` counts as zero plays, so reaching `else` means `stats` is non-null with a
            // nonzero total, which the `!!` there relies on.
            state.loading -> CenterBox { CircularProgressIndicator(color = nsAccent) }
            !state.configured -> CenterMessage(
                "Kein Scrobble-Dienst konfiguriert.\n" +
                "Trage die Scrobble-URL in den Einstellungen ein."
            )
            state.error != null -> CenterMessage(
                msg = state.error!!,
                color = nsError,
            )
            (state.stats?.totalPlays ?: 0) == 0 -> CenterMessage(
                "Noch keine Wiedergaben in diesem Zeitraum.\n" +
                "Spiel ein paar Songs \u2014 sie erscheinen hier automatisch."
            )
            else -> StatsContent(state.stats!!, coverUrl, onArtistClick, onAlbumClick)
        }
    }
}

/**
 * Lays out the loaded stats in a single vertically scrolling column. Each optional section appears
 * only when its data is non-empty and is followed by a 20dp gap. List ranks come from list
 * position, so the order delivered in `ScrobbleStats` is the order shown.
 */
@Composable
private fun StatsContent(
    d: ScrobbleStats,
    coverUrl: (String) -> String,
    onArtistClick: (String) -> Unit,
    onAlbumClick: (String) -> Unit,
) {
    // The padding comes after `verticalScroll`, so it belongs to the scrolled content and the
    // bottom 24dp is reached by scrolling rather than kept as a fixed margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The three tiles get equal widths through `weight(1f)`, whatever their text lengths.
        Row(
            modifier = Modifier.padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Tile(d.totalPlays.toString(), "Plays", Modifier.weight(1f))
            Tile(d.totalSeconds.fmtTime(), "H\u00f6rzeit", Modifier.weight(1f))
            // This counts the entries in `topArtists`, not every artist ever played. Seven entries
            // show "7", and ten or more show "10+".
            Tile(
                if (d.topArtists.size >= 10) "10+" else d.topArtists.size.toString(),
                "K\u00fcnstler",
                Modifier.weight(1f),
            )
        }

        if (d.series.isNotEmpty()) {
            SectionHeader("Verlauf")
            SeriesChart(d.series)
            Spacer(modifier = Modifier.height(20.dp))
        }

        if (d.topArtists.isNotEmpty()) {
            SectionHeader("Top-K\u00fcnstler")
            // An artist without `artistId` gets neither a cover nor a click handler, so its row
            // shows an empty placeholder and cannot be tapped.
            d.topArtists.forEachIndexed { i, a ->
                TopRow(
                    rank = i + 1,
                    cover = a.artistId?.let(coverUrl),
                    title = a.name ?: "\u2014",
                    subtitle = null,
                    plays = a.plays,
                    circular = true,
                    onClick = a.artistId?.let { { onArtistClick(it) } },
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        if (d.topTracks.isNotEmpty()) {
            SectionHeader("Top-Songs")
            // The track cover id falls back from `coverArt` to `albumId` to `songId`, so
            // `coverUrl` is always called here. Tapping a track opens its album, and a track
            // without `albumId` is not clickable.
            d.topTracks.forEachIndexed { i, t ->
                TopRow(
                    rank = i + 1,
                    cover = coverUrl(t.coverArt ?: (t.albumId ?: t.songId)),
                    title = t.title ?: "\u2014",
                    subtitle = t.artist,
                    plays = t.plays,
                    onClick = t.albumId?.let { { onAlbumClick(it) } },
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        if (d.topAlbums.isNotEmpty()) {
            SectionHeader("Top-Alben")
            // The album cover is null only when both `coverArt` and `albumId` are missing. In that
            // case the image has no model, and the 44dp box shows just its background color.
            d.topAlbums.forEachIndexed { i, a ->
                TopRow(
                    rank = i + 1,
                    cover = (a.coverArt ?: a.albumId)?.let(coverUrl),
                    title = a.name ?: "\u2014",
                    subtitle = a.artist,
                    plays = a.plays,
                    onClick = a.albumId?.let { { onAlbumClick(it) } },
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        if (d.topGenres.isNotEmpty()) {
            SectionHeader("Top-Genres")
            // Genres have no cover and no click target, so they use the simpler `GenreRow` rather
            // than `TopRow`.
            d.topGenres.forEachIndexed { i, g ->
                GenreRow(rank = i + 1, name = g.name ?: "\u2014", plays = g.plays)
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        // The hour clock is skipped when every hour has zero plays. `HourClock` uses list
        // positions as hour labels, so `byHour` has to be ordered from hour 0 upward.
        if (d.byHour.any { it.plays > 0 }) {
            SectionHeader("H\u00f6r-Uhr (Stunde)")
            HourClock(d.byHour.map { it.plays })
        }
    }
}

/**
 * A stat tile for short values: the value is limited to one line and the label appears below in
 * the secondary color.
 */
@Composable
private fun Tile(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(nsSurface2)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = value,
            color = nsOnSurface,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfit,
            maxLines = 1,
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = nsOnSurface2,
            fontSize = 12.sp,
            fontFamily = outfit,
        )
    }
}

/**
 * Section titles are uppercased at render time, so callers pass normal-case text.
 */
@Composable
private fun SectionHeader(t: String) {
    Text(
        text = t.uppercase(),
        modifier = Modifier.padding(bottom = 8.dp),
        color = nsOnSurface2,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfit,
        letterSpacing = 0.6.sp,
    )
}

/**
 * One ranked row: a 22dp-wide rank column, a 44dp cover, a weighted text column that takes the
 * remaining width, and the play count at the end. The row becomes clickable only when `onClick` is
 * non-null, so rows without a target show no ripple.
 */
@Composable
private fun TopRow(
    rank: Int,
    cover: String?,
    title: String,
    subtitle: String?,
    plays: Int,
    circular: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = rank.toString(),
            modifier = Modifier.width(22.dp),
            color = nsOnSurface2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfit,
        )
        // Clip and background come before the image, so the surface color shows as a placeholder
        // while the image loads or when it is missing. `Crop` fills the box without distorting the
        // image.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(if (circular) CircleShape else RoundedCornerShape(6.dp))
                .background(nsSurface2),
        ) {
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = nsOnSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle is left out entirely, so the title then sits alone without
            // an empty line below it.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = nsOnSurface2,
                    fontSize = 12.sp,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(
            text = plays.toString(),
            color = nsOnSurface2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
        )
    }
}

@Composable
private fun GenreRow(rank: Int, name: String, plays: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = rank.toString(),
            modifier = Modifier.width(22.dp),
            color = nsOnSurface2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfit,
        )
        Text(
            text = name,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = nsOnSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = plays.toString(),
            color = nsOnSurface2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
        )
    }
}

/**
 * Draws one bar per bucket, scaled against the largest bucket. Its height is 6 + plays*84/max dp
 * using integer division, so bars range from 6 to 90dp. For example, with max 40 and plays 10: 6 +
 * 840/40 = 27dp. Forcing max to at least 1 avoids dividing by zero when all counts are 0. Each
 * column is a fixed 30dp wide, so long series scroll sideways instead of shrinking.
 */
@Composable
private fun SeriesChart(series: List<StatBucket>) {
    val max = (series.maxOfOrNull { it.plays } ?: 1).coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        series.forEach { s ->
            Column(
                modifier = Modifier.width(30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height((6 + (s.plays * 84) / max).dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(nsAccent),
                )
                // Bucket keys are shortened by `seriesLabel` so they fit under a 30dp bar in 9sp
                // text.
                Text(
                    text = s.bucket.seriesLabel(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = nsOnSurface2,
                    fontSize = 9.sp,
                    fontFamily = outfit,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws one equally weighted bar per list entry across the full width. Its height is 2 + v*48/max
 * dp, giving 2 to 50dp; with max 12 and v 3 that is 2 + 144/12 = 14dp. Zero-play hours keep a 2dp
 * stub in the surface color. Only indices divisible by 6 get a label, so 24 entries show 0, 6, 12
 * and 18, while the empty labels keep all bars aligned.
 */
@Composable
private fun HourClock(hrs: List<Int>) {
    val max = (hrs.maxOrNull() ?: 1).coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        hrs.forEachIndexed { h, v ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((2 + (v * 48) / max).dp)
                        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                        .background(if (v > 0) nsAccent else nsSurface2),
                )
                Text(
                    text = if (h % 6 == 0) h.toString() else "",
                    modifier = Modifier.padding(top = 3.dp),
                    color = nsOnSurface2,
                    fontSize = 9.sp,
                    fontFamily = outfit,
                )
            }
        }
    }
}

/**
 * A period arrow drawn as a text glyph. When disabled it is dimmed to 35% alpha and receives no
 * `clickable`, so taps do nothing and no ripple appears.
 */
@Composable
private fun StepArrow(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    val color = if (enabled) nsOnSurface else nsOnSurface2.copy(alpha = 0.35f)
    Text(
        text = glyph,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfit,
    )
}

/**
 * Fills the space left under the header and centers its content; used for the loading spinner.
 */
@Composable
private fun CenterBox(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Centers a full-size message with 32dp padding. It uses the secondary text color unless a caller
 * passes another color, as the error branch does with `nsError`.
 */
@Composable
private fun CenterMessage(msg: String, color: Color = nsOnSurface2) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = msg,
            color = color,
            fontSize = 14.sp,
            fontFamily = outfit,
        )
    }
}

/**
 * Month names in German, indexed 0..11 with index 0 for Januar, matching how `StatsScreen` indexes
 * them with `state.month`.
 */
private val MONTHS = listOf(
    "Januar", "Februar", "M\u00e4rz", "April", "Mai", "Juni",
    "Juli", "August", "September", "Oktober", "November", "Dezember",
)

/**
 * Converts seconds into the largest fitting units using integer division, dropping leftover
 * seconds once minutes appear. For example, 3725 gives h=1 and m=2, so "1h 2m"; 120 gives "2m"; 45
 * gives "45s". Seconds are shown only for totals under a minute.
 */
private fun Long.fmtTime(): String {
    val h = this / 3600
    val m = (this % 3600) / 60
    return when {
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m"
        else -> "${this}s"
    }
}

/**
 * Picks the label format by string length alone, without checking the characters. A 7-character
 * month key becomes month.two-digit-year, a 10-character day key becomes day.month, and any other
 * length is shown unchanged.
 */
private fun String.seriesLabel(): String = when {
    length == 7 -> "${substring(5)}.${substring(2, 4)}"   // YYYY-MM -> MM.YY
    length == 10 -> "${substring(8)}.${substring(5, 7)}"  // YYYY-MM-DD -> DD.MM
    else -> this
}
