/*
 * Shows an audiobook's detail page and starts or resumes its playback through AbsPlayerController.
 * On entry it fetches the listening progress from AbsClient and, when the item carries no
 * chapters, the chapter list; both are held per item id. The player state flow tells whether this
 * book is the one currently loaded. That decides whether the main button opens the player or
 * launches playAbsBook, and whether a chapter tap seeks. fmtAbsSecs formats chapter start times
 * for AbsChapterLine.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannevex.app.api.AbsChapter
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.api.AbsProgress
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.outfit
import kotlinx.coroutines.launch

/**
 * Buchdetail: Cover, Autor, Dauer und Hörfortschritt (vom Server), Abspielen bzw. Fortsetzen,
 * Beschreibung und Kapitel. Läuft dieses Buch schon, springt ein Kapitel-Tipp dorthin.
 */
@Composable
fun AbsBookDetailScreen(
    client: AbsClient,
    item: AbsLibraryItem,
    playerController: AbsPlayerController,
    onPlayerClick: () -> Unit,
    onBack: () -> Unit,
) {
    // This scope belongs to this composable, so the playback-start coroutine is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val play by playerController.state.collectAsStateWithLifecycle()
    // Keyed by item.id so another book does not start out with the previous book's progress.
    var progress by remember(item.id) { mutableStateOf<AbsProgress?>(null) }
    // Starts from the chapters in the item and is replaced by a server fetch only when that list
    // is empty.
    var chapters by remember(item.id) { mutableStateOf(item.media.chapters) }
    // This flag guards against starting playback twice. Nothing in this screen sets it back to
    // false; it is handed to playAbsBook together with onPlayerClick.
    val isStartingPlay = remember { mutableStateOf(false) }
    LaunchedEffect(item.id) {
        // The fetched progress replaces the state, which recomputes pct and the button label.
        progress = client.getProgress(item.id)
        if (chapters.isEmpty()) chapters = client.getItemChapters(item.id)
    }
    // Uses the item's duration if it is positive, then the duration from the progress, then 0.
    val duration = item.media.duration.takeIf { it > 0 } ?: progress?.duration ?: 0.0
    // A positive progress fraction wins, so 0.42 gives 42. Otherwise currentTime is divided by
    // duration, so 1800 of 7200 s gives 25. With no progress or no duration the result is 0.
    val pct = progress?.let { p -> if (p.progress > 0) (p.progress * 100).toInt() else if (duration > 0) (p.currentTime / duration * 100).toInt() else 0 } ?: 0
    // The check is by id only, against the item the player currently holds.
    val isCurrent = play.item?.id == item.id

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        this.item { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = nsOnSurface) } }
        this.item { AbsBookDetailHeader(client, item, item.media.metadata, duration, pct) }
        this.item {
            Button(
                onClick = {
                    if (isCurrent) onPlayerClick()
                    else if (!isStartingPlay.value) {
                        // The flag is set before launching, so a second tap while the start is
                        // still running does nothing.
                        isStartingPlay.value = true
                        scope.launch { playAbsBook(playerController, item, client, isStartingPlay, onPlayerClick) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = nsAccent)
            ) {
                // "Fortsetzen" appears only for 1..98 %. Unstarted books (0) and nearly finished
                // ones (99 or more) show "Abspielen".
                if (isStartingPlay.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(if (isCurrent) "Player öffnen" else if (pct in 1..98) "Fortsetzen" else "Abspielen", fontFamily = outfit)
            }
        }
        // The description row is added only when there is non-blank text.
        item.media.metadata.description?.takeIf { it.isNotBlank() }?.let { d ->
            this.item { Text(d, color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit) }
        }
        if (chapters.isNotEmpty()) this.item {
            Text("Kapitel (${chapters.size})", color = nsOnSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
        }
        // A chapter is highlighted only if this book is playing and the player's chapterIdx
        // matches its index. Taps seek only in that case and do nothing otherwise.
        itemsIndexed(chapters) { i, ch -> AbsChapterLine(ch, isCurrent && play.chapterIdx == i) { if (isCurrent) playerController.seekToChapter(i) } }
    }
}

/** Eine Kapitelzeile mit Startzeit; das laufende Kapitel in Akzentfarbe. */
@Composable
internal fun AbsChapterLine(ch: AbsChapter, current: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Blank titles fall back to id + 1, so id 0 shows "Kapitel 1".
        Text(ch.title.ifBlank { "Kapitel ${ch.id + 1}" }, color = if (current) nsAccent else nsOnSurface, fontSize = 14.sp,
            fontFamily = outfit, modifier = Modifier.weight(1f))
        Text(fmtAbsSecs(ch.start), color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
    }
}

/** Sekunden als h:mm:ss bzw. m:ss. */
internal fun fmtAbsSecs(secs: Double): String {
    // The fraction is cut off and negative values are clamped to 0.
    val t = secs.toLong().coerceAtLeast(0)
    // For example, 3725 s gives "1:02:05" and 125 s gives "2:05". Minutes are not padded in the
    // short form.
    return if (t >= 3600) "%d:%02d:%02d".format(t / 3600, (t % 3600) / 60, t % 60) else "%d:%02d".format(t / 60, t % 60)
}
