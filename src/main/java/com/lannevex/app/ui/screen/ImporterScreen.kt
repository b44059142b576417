/*
 * Lets the user paste a link, resolve it through ImporterViewModel, preview its tracks, download
 * them all and optionally create a playlist. Every value comes from the ViewModel's state, and the
 * screen only forwards edits and button presses. The link field and the resolve button always
 * show. Track details, playlist options, the download button and job progress appear only once
 * resolved is set. A running preview is stopped when the screen leaves composition.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ImporterViewModel

/**
 * Importer: Link von Spotify, YouTube oder SoundCloud einfügen, über das Backend auflösen, Titel
 * vorhören, alles herunterladen und daraus eine Navidrome-Playlist bauen lassen.
 */
@Composable
fun ImporterScreen(onBack: () -> Unit) {
    // The ViewModel is scoped to the owner, so a resolved link and a job in progress survive
    // recomposition.
    val vm: ImporterViewModel = viewModel()
    val s by vm.state.collectAsStateWithLifecycle()
    // Eine Vorschau endet, wenn der Bildschirm verlassen wird.
    DisposableEffect(Unit) { onDispose { vm.stopPreview() } }
    // The local val lets the code below smart-cast resolved to non-null after the early return.
    val resolved = s.resolved

    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = nsOnSurface) }
            Text("Importieren", color = nsOnSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
        }
        // supportingText is null until a platform is recognised, so the field shows no helper line
        // until it names the detected platform.
        OutlinedTextField(s.link, vm::onLink, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text("Link (Spotify, YouTube, SoundCloud)") },
            supportingText = if (s.platform != null) ({ Text("Erkannt: ${s.platform}") }) else null)
        // Resolve is disabled for a blank link and while a resolve is running, which blocks a
        // second request. During the request the button shows a small spinner instead of its
        // label.
        Button(onClick = vm::resolve, enabled = s.link.isNotBlank() && !s.isResolving, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = nsAccent)) {
            if (s.isResolving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Auflösen")
        }
        // Errors appear in error colour above any resolved content.
        s.error?.let { Text(it, color = nsError, fontSize = 13.sp, fontFamily = outfit) }
        // Returning from the Column lambda skips everything below while nothing is resolved, and
        // leaves the link field and button on screen.
        if (resolved == null) return@Column

        // Name and artist are joined with a dash, and a null part is skipped, so a name without an
        // artist shows just the name.
        Text(listOfNotNull(resolved.name, resolved.artist).joinToString(" – "), color = nsOnSurface, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = outfit)
        // Tracks already present are mentioned only when their count is above zero; for example,
        // 12 tracks with 3 skipped read "12 Titel · 3 schon vorhanden".
        Text("${resolved.tracks.size} Titel" + if (resolved.skippedLocal > 0) " · ${resolved.skippedLocal} schon vorhanden" else "",
            color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
        // Playlist options appear only for more than one track, so a single resolved track never
        // shows the toggle.
        if (resolved.tracks.size > 1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(s.createPlaylist, vm::setCreatePlaylist)
                Text("Playlist anlegen", color = nsOnSurface, fontSize = 14.sp, fontFamily = outfit)
            }
            // The name field shows only while createPlaylist is checked. The resolved name appears
            // as a placeholder hint, not as a value, so the field's state stays empty until the
            // user types.
            if (s.createPlaylist) OutlinedTextField(s.playlistName, vm::setPlaylistName, singleLine = true,
                modifier = Modifier.fillMaxWidth(), label = { Text("Playlist-Name") }, placeholder = { Text(resolved.name ?: "Import") })
        }
        // Download is disabled while a download runs and when the resolved link has no tracks.
        Button(onClick = vm::downloadAll, enabled = !s.isDownloading && resolved.tracks.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = nsAccent)) { Text("Alle herunterladen") }
        // The progress block appears once jobStatus is set. The bar is drawn only when jobTotal is
        // above zero, so the fraction is never computed against a zero total; 3 of 12 gives 0.25.
        s.jobStatus?.let { status ->
            if (s.jobTotal > 0) LinearProgressIndicator({ s.jobCompleted.toFloat() / s.jobTotal }, Modifier.fillMaxWidth(), color = nsAccent)
            // The status line shows the count and an optional message, for example "Status:
            // <status> (3/12)" when no message is set.
            Text("Status: $status (${s.jobCompleted}/${s.jobTotal})" + (s.jobMessage?.let { " · $it" } ?: ""),
                color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
        }
        s.playlistStatus?.let { Text(it, color = nsOnSurface, fontSize = 13.sp, fontFamily = outfit) }

        LazyColumn(Modifier.fillMaxSize()) {
            items(resolved.tracks) { t ->
                val playing = s.previewingId != null && s.previewingId == vm.previewId(t)
                // Tapping the row does the same as the icon button below, which is shown only for
                // tracks that have a previewUrl.
                Row(Modifier.fillMaxWidth().clickable { vm.togglePreview(t) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(t.artworkUrl100, null, Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)).background(nsSurface2),
                        contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // The title of the track whose preview is playing turns the accent colour.
                        Text(t.trackName ?: "—", color = if (playing) nsAccent else nsOnSurface, fontSize = 14.sp,
                            fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(t.artistName.orEmpty(), color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
                    }
                    if (t.previewUrl != null) IconButton(onClick = { vm.togglePreview(t) }) {
                        Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayCircle,
                            if (playing) "Vorschau stoppen" else "Vorschau", tint = nsOnSurface2)
                    }
                }
            }
        }
    }
}
