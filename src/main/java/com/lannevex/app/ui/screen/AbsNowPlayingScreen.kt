/*
 * Draws the full-screen audiobook player from AbsPlayerController's state flow and sends the
 * playback controls back to controller methods. The current chapter is looked up by chapterIdx. In
 * chapter track mode the slider and the two time labels measure against that chapter's start and
 * length, and otherwise against the whole book. Speed and sleep choices come from two fixed lists,
 * and the chapter list at the bottom seeks to a chapter when tapped. Without an item, only the
 * close button and a loading, error or idle message are shown.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lannevex.app.api.AbsClient
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit

/**
 * Rates offered as chips. A chip shows as selected only when s.speed equals its value exactly, so
 * a rate set elsewhere to any other value selects no chip.
 */
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
/**
 * Sleep-timer lengths in minutes, passed unchanged to setSleepTimer.
 */
private val SLEEP_MINUTES = listOf(15, 30, 60)

/**
 * Hörbuch-Player im Vollbild: Position, Abspielen/Pause, ±30 s, Kapitel zurück/vor,
 * Geschwindigkeit, Schlummer-Timer und Kapitelliste. Alles läuft über den [AbsPlayerController].
 */
@Composable
fun AbsNowPlayingScreen(ctrl: AbsPlayerController, client: AbsClient, onClose: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val s by ctrl.state.collectAsStateWithLifecycle()
    val item = s.item
    // Null when the chapter list is empty or chapterIdx is out of range. Then no chapter title is
    // shown, and the slider covers the whole book even in chapter mode.
    val chapter = s.chapters.getOrNull(s.chapterIdx)

    Column(Modifier.fillMaxSize().background(nsBackground).statusBarsPadding().padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            IconButton(onClick = onClose) { Icon(Icons.Default.KeyboardArrowDown, "Schließen", tint = nsOnSurface) }
        }
        if (item == null) {
            // Loading takes precedence over the error text, and the error text takes precedence
            // over the idle message.
            Text(if (s.isLoading) "Wird geladen…" else s.error ?: "Kein Hörbuch aktiv", color = nsOnSurface2, fontFamily = outfit)
            return@Column
        }
        AsyncImage(ctrl.currentCoverUrl(), null, Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop)
        Text(item.media.metadata.title ?: "Unbekannt", color = nsOnSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = outfit, textAlign = TextAlign.Center)
        chapter?.let { Text(it.title, color = nsAccent, fontSize = 13.sp, fontFamily = outfit) }
        // Im Kapitelmodus umfassen Balken, Zeiten und Springen nur das aktuelle Kapitel.
        val (start, len) = if (s.chapterTrackMode && chapter != null) chapter.start to chapter.end - chapter.start else 0.0 to s.duration
        // The slider is hidden when len is not positive. Example: a chapter from 600 s to 900 s
        // with currentTime 750 gives (750 − 600) / 300 = 0.5, and dragging to 0.8 seeks to 600 +
        // 0.8 × 300 = 840 s in the book; coerceIn keeps a position just outside the chapter from
        // overflowing the bar.
        if (len > 0) Slider(
            value = ((s.currentTime - start) / len).toFloat().coerceIn(0f, 1f),
            onValueChange = { f -> ctrl.seekToGlobal(start + f * len) },
            modifier = Modifier.fillMaxWidth()
        )
        Row(Modifier.fillMaxWidth()) {
            // Elapsed time within the range, shown next to its total length len.
            Text(fmtAbsSecs(s.currentTime - start), color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, modifier = Modifier.weight(1f))
            Text(fmtAbsSecs(len), color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            IconButton(onClick = ctrl::prevChapter) { Icon(Icons.Default.SkipPrevious, "Vorheriges Kapitel", tint = nsOnSurface) }
            TextButton(onClick = { ctrl.skipSecs(-30.0) }) { Text("−30 s", color = nsOnSurface) }
            IconButton(onClick = ctrl::togglePlay, modifier = Modifier.size(64.dp)) {
                Icon(if (s.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (s.isPlaying) "Pause" else "Abspielen",
                    Modifier.size(48.dp), tint = nsAccent)
            }
            TextButton(onClick = { ctrl.skipSecs(30.0) }) { Text("+30 s", color = nsOnSurface) }
            IconButton(onClick = ctrl::nextChapter) { Icon(Icons.Default.SkipNext, "Nächstes Kapitel", tint = nsOnSurface) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label prints the Float as written by Kotlin, so the chips read 0.75x, 1.0x,
            // 1.25x, 1.5x and 2.0x.
            SPEEDS.forEach { v -> FilterChip(s.speed == v, { ctrl.setSpeed(v) }, { Text("${v}x") }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A non-null value means a timer is running, which shows the remaining time and a
            // cancel button; otherwise one start button per entry in SLEEP_MINUTES is shown.
            val rest = s.sleepRemainingSecs
            if (rest != null) {
                Text("Schlummer: ${fmtAbsSecs(rest.toDouble())}", color = nsAccent, fontSize = 13.sp, fontFamily = outfit)
                TextButton(onClick = ctrl::cancelSleep) { Text("Timer aus") }
            } else SLEEP_MINUTES.forEach { m -> TextButton(onClick = { ctrl.setSleepTimer(m) }) { Text("Schlummer $m min") } }
        }
        // weight(1f) gives the chapter list whatever height the column has left after the
        // controls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Marks the row whose index equals chapterIdx; a tap passes the index to
            // seekToChapter.
            itemsIndexed(s.chapters) { i, ch -> AbsChapterLine(ch, i == s.chapterIdx) { ctrl.seekToChapter(i) } }
        }
    }
}
