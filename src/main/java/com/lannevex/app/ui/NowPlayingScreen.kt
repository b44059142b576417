package com.lannevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.StarState
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.NpTab
import com.lannevex.app.ui.theme.jetBrainsMono
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsOnSurface3
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.LyricsViewModel
import kotlin.math.abs

/**
 * Ganzseitiger „Jetzt läuft“-Screen mit drei Reitern: Player (Cover, Fortschritt, Steuerung),
 * Songtext (LRCLIB über [LyricsViewModel], synchron hervorgehoben) und Warteschlange. Seitwärts
 * wischen wechselt je nach Einstellung `wischenWechseltTitel` den Titel oder den Reiter.
 */
@Composable
fun NowPlayingScreen(
    player: PlayerController,
    playerState: PlayerState,
    coverUrl: (String) -> String,
    onClose: () -> Unit,
    onToggleStar: (String, Boolean) -> Unit,
    onSongMenu: (Song) -> Unit,
    onOpenAlbum: (String) -> Unit,
) {
    var tab by remember { mutableStateOf(NpTab.PLAYER) }
    val song = playerState.currentSong
    val context = LocalContext.current
    // Remembered without a key, so one PrefsStore serves the screen's whole lifetime.
    // collectAsState is called without an initial value, so appSettings has to be a StateFlow.
    val settings by remember { PrefsStore(context) }.appSettings.collectAsState()
    // Keyed on the setting, so changing it restarts the detector and resets dx. Reads of settings
    // and tab inside the handler go through their State, so they see current values.
    val wischen = Modifier.pointerInput(settings.wischenWechseltTitel) {
        // Net horizontal travel of one drag in px. Negative means leftward. It is reset at each
        // drag start.
        var dx = 0f
        detectHorizontalDragGestures(onDragStart = { dx = 0f }, onDragEnd = {
            val vor = dx < 0   // nach links: nächster Titel bzw. nächster Reiter
            if (abs(dx) >= 64.dp.toPx()) {
                if (settings.wischenWechseltTitel) { if (vor) player.skipNext() else player.skipPrev() }
                else tab = NpTab.entries[(tab.ordinal + if (vor) 1 else -1).coerceIn(0, NpTab.entries.lastIndex)]
            }
        }) { _, d -> dx += d }
    }
    // The gesture modifier sits before statusBarsPadding and the side padding, so drags that start
    // in those margins also count.
    Column(Modifier.fillMaxSize().background(nsBackground).then(wischen).statusBarsPadding().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.KeyboardArrowDown, "Schließen", tint = nsOnSurface) }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                NpTab.entries.forEach { t ->
                    val label = when (t) { NpTab.PLAYER -> "Player"; NpTab.LYRICS -> "Songtext"; NpTab.QUEUE -> "Warteschlange" }
                    TextButton(onClick = { tab = t }) {
                        Text(label, color = if (t == tab) nsAccent else nsOnSurface2, fontFamily = outfit,
                            fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            // The menu needs a song, so the button is disabled while nothing is playing.
            IconButton(onClick = { song?.let(onSongMenu) }, enabled = song != null) {
                Icon(Icons.Filled.MoreVert, "Menü", tint = nsOnSurface)
            }
        }
        if (song == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nichts wird abgespielt", color = nsOnSurface2, fontFamily = outfit)
            }
            // Only the content below the tab row is replaced. The selected tab is kept for when a
            // song starts.
            return@Column
        }
        when (tab) {
            NpTab.PLAYER -> PlayerTab(player, playerState, song, coverUrl, onToggleStar, onOpenAlbum)
            NpTab.LYRICS -> LyricsTab(player, playerState, song)
            NpTab.QUEUE -> QueueTab(player, playerState)
        }
    }
}

/** Cover, Titel, Favorit, Fortschritt und die Transport-Knöpfe. */
@Composable
private fun PlayerTab(
    player: PlayerController,
    state: PlayerState,
    song: Song,
    coverUrl: (String) -> String,
    onToggleStar: (String, Boolean) -> Unit,
    onOpenAlbum: (String) -> Unit,
) {
    val overrides by StarState.overrides.collectAsState()
    // A local override from StarState wins over the server value. A non-null song.starred counts
    // as starred.
    val starred = overrides[song.id] ?: (song.starred != null)
    // Während des Ziehens zeigt der Regler den gezogenen Wert; erst das Loslassen springt.
    var dragPos by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        AsyncImage(
            model = song.coverArt?.let(coverUrl) ?: state.artworkUri,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(song.title, color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null artist or album is dropped: "A · B", just "A", or an empty line if both are
                // null.
                val sub = listOfNotNull(song.artist, song.album).joinToString(" · ")
                Text(sub, color = nsOnSurface2, fontSize = 14.sp, fontFamily = outfit, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(enabled = song.albumId != null) { song.albumId?.let(onOpenAlbum) })
            }
            IconButton(onClick = { onToggleStar(song.id, starred) }) {
                Icon(if (starred) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Favorit",
                    tint = if (starred) nsAccent else nsOnSurface2)
            }
        }
        // Negative durations are treated as unknown and clamped to 0.
        val dur = state.durationMs.coerceAtLeast(0L)
        // The fraction of the track played, e.g. 90 000 of 180 000 ms gives 0.5. With zero
        // duration it stays 0, which avoids dividing by zero, and the slider is disabled below.
        val pos = dragPos ?: if (dur > 0) (state.positionMs.toFloat() / dur).coerceIn(0f, 1f) else 0f
        Slider(
            value = pos,
            onValueChange = { dragPos = it },
            onValueChangeFinished = { dragPos?.let { player.seekTo((it * dur).toLong()) }; dragPos = null },
            enabled = dur > 0,
            colors = SliderDefaults.colors(thumbColor = nsAccent, activeTrackColor = nsAccent,
                inactiveTrackColor = nsAccent.copy(alpha = 0.2f)),
        )
        Row(Modifier.fillMaxWidth()) {
            // pos includes the drag, so the elapsed label follows the thumb while dragging, before
            // any seek happens.
            Text(formatZeit((pos * dur).toLong()), color = nsOnSurface2, fontSize = 12.sp, fontFamily = jetBrainsMono)
            Spacer(Modifier.weight(1f))
            Text(formatZeit(dur), color = nsOnSurface2, fontSize = 12.sp, fontFamily = jetBrainsMono)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { player.toggleShuffle() }) {
                Icon(Icons.Filled.Shuffle, "Zufall", tint = if (state.shuffled) nsAccent else nsOnSurface2)
            }
            IconButton(onClick = { player.skipPrev() }) {
                Icon(Icons.Filled.SkipPrevious, "Zurück", Modifier.size(34.dp), tint = nsOnSurface)
            }
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(nsAccent).clickable { player.togglePlay() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (state.isPlaying) "Pause" else "Abspielen", Modifier.size(36.dp), tint = Color.White)
            }
            IconButton(onClick = { player.skipNext() }) {
                Icon(Icons.Filled.SkipNext, "Weiter", Modifier.size(34.dp), tint = nsOnSurface)
            }
            // repeatMode wie Media3: 0 aus, 1 einen Titel, 2 alle.
            IconButton(onClick = { player.toggleRepeat() }) {
                Icon(if (state.repeatMode == 1) Icons.Filled.RepeatOne else Icons.Filled.Repeat, "Wiederholen",
                    tint = if (state.repeatMode != 0) nsAccent else nsOnSurface2)
            }
        }
        // Lautstärke und Radio: Radio füllt die Warteschlange mit ähnlichen Titeln auf.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = nsOnSurface2)
            Slider(
                value = state.volume,
                onValueChange = { player.setVolume(it) },
                modifier = Modifier.weight(1f).semantics { contentDescription = "Lautstärke" },
                colors = SliderDefaults.colors(thumbColor = nsAccent, activeTrackColor = nsAccent,
                    inactiveTrackColor = nsAccent.copy(alpha = 0.2f)),
            )
            IconButton(onClick = { player.toggleRadio() }) {
                Icon(Icons.Filled.Radio, "Radio", tint = if (state.radioMode) nsAccent else nsOnSurface2)
            }
        }
    }
}

/** Songtext: synchrone Zeilen mit Hervorhebung (Tippen springt dorthin), sonst reiner Text. */
@Composable
private fun LyricsTab(player: PlayerController, state: PlayerState, song: Song) {
    val vm: LyricsViewModel = viewModel()
    val lyrics by vm.state.collectAsState()
    // Reloads only when the song id changes, not on tab switches. viewModel() returns the same
    // instance for the current ViewModelStoreOwner.
    LaunchedEffect(song.id) { vm.loadForSong(song) }
    val listState = rememberLazyListState()
    // The last line whose timestamp has passed. It is -1 before the first timestamp or with no
    // lines, so nothing is highlighted.
    val current = lyrics.lines.indexOfLast { it.timeMs <= state.positionMs }
    LaunchedEffect(current) { if (current > 2) listState.animateScrollToItem(current - 2) }
    when {
        // Loading is checked first, so stale lines stay hidden during a reload. Synced lines take
        // priority over plain text.
        lyrics.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = nsAccent)
        }
        lyrics.lines.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
            itemsIndexed(lyrics.lines) { i, line ->
                Text(
                    line.text.ifBlank { "♪" },
                    color = if (i == current) nsAccent else nsOnSurface2,
                    fontSize = if (i == current) 22.sp else 18.sp,
                    fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = outfit,
                    modifier = Modifier.fillMaxWidth().clickable { player.seekTo(line.timeMs) }.padding(vertical = 8.dp),
                )
            }
        }
        lyrics.plainText.isNotBlank() -> Text(lyrics.plainText, color = nsOnSurface, fontSize = 17.sp, fontFamily = outfit,
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp))
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Kein Songtext gefunden", color = nsOnSurface2, fontFamily = outfit, textAlign = TextAlign.Center)
        }
    }
}

/** Warteschlange: Tippen spielt den Eintrag, Pfeile verschieben, ✕ entfernt. */
@Composable
private fun QueueTab(player: PlayerController, state: PlayerState) {
    // The initial index applies only when the list state is first created. A negative currentIndex
    // starts at the top.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = state.currentIndex.coerceAtLeast(0))
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // Rows have no key, so the index i passed to the player calls must match the player's
        // queue order.
        itemsIndexed(state.queue) { i, s ->
            val aktuell = i == state.currentIndex
            Row(
                Modifier.fillMaxWidth().clickable { player.seekToItem(i) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(s.title, color = if (aktuell) nsAccent else nsOnSurface, fontSize = 15.sp, fontFamily = outfit,
                        fontWeight = if (aktuell) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    s.artist?.let {
                        Text(it, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                // Enabled only from the second row on, so the target index never drops below 0.
                IconButton(onClick = { player.verschiebeInQueue(i, i - 1) }, enabled = i > 0) {
                    Icon(Icons.Filled.ArrowUpward, "Nach oben", tint = nsOnSurface3)
                }
                // Enabled only above the last row, so the target never passes lastIndex.
                IconButton(onClick = { player.verschiebeInQueue(i, i + 1) }, enabled = i < state.queue.lastIndex) {
                    Icon(Icons.Filled.ArrowDownward, "Nach unten", tint = nsOnSurface3)
                }
                IconButton(onClick = { player.entferneAusQueue(i) }) {
                    Icon(Icons.Filled.Close, "Entfernen", tint = nsOnSurface3)
                }
            }
        }
    }
}

/** Zeit als m:ss. */
private fun formatZeit(ms: Long): String {
    // Negative input is clamped to 0:00. Minutes do not roll into hours, e.g. 125 000 ms is "2:05"
    // and 3 725 000 ms is "62:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
