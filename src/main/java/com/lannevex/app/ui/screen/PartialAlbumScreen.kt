/*
 * Shows an album that is only partly present locally: a header with artwork, name and artist, then
 * one list that splits the album into songs already held (ndSongs) and iTunes tracks with no held
 * song of the same normalized title. Everything comes in through PartialAlbumState and
 * PlayerState, and every action goes out through the callbacks, so the screen keeps no state of
 * its own. While isLoading is true, only the header and a spinner are shown. Both sides are
 * matched with normTrack, so changing that function changes which tracks count as missing.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.Song
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.Outfit
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.viewmodel.PartialAlbumState

// Normaliza un título para compararlo: minúsculas y solo letras y dígitos
private fun normTrack(s: String?) =
    (s ?: "").lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "").trim()

/**
 * Every list and set below is rebuilt from partialAlbum on each recomposition, with no remember.
 * The previewingId parameter is compared with track ids to mark which missing row's preview is
 * active.
 */
@Composable
fun PartialAlbumScreen(
    partialAlbum: PartialAlbumState,
    playerState: PlayerState,
    coverUrl: (String?) -> String,
    previewingId: Long?,
    onPlay: (List<Song>, Int) -> Unit,
    onPreview: (ItunesItem) -> Unit,
    onDownload: (ItunesItem) -> Unit,
    onBack: () -> Unit,
    onShowContextMenu: ((Song) -> Unit)? = null,
) {
    val ia = partialAlbum.itunesAlbum
    val nd = partialAlbum.ndAlbum
    // Prefers the iTunes artwork and asks for a larger size by swapping the size token, so
    // ".../100x100bb.jpg" becomes ".../300x300bb.jpg". A URL without that token passes through
    // unchanged. Only a null artworkUrl100 falls back to coverUrl(nd.coverArt).
    val artUrl = ia.artworkUrl100?.replace("100x100bb", "300x300bb")
        ?: coverUrl(nd.coverArt)

    Column(modifier = Modifier.fillMaxSize().background(nsBackground)) {
        // ── Header ───────────────────────────────────────────────────
        Row(
            modifier          = Modifier.padding(start = 4.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, "Zurück",
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
            AsyncImage(
                model              = artUrl,
                contentDescription = null,
                contentScale       = ContentScale.Crop,
                modifier           = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(nsSurface2),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title column all leftover width, which keeps the download
            // button pinned to the end of the header.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text       = nd.name,
                    color      = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    fontSize   = 15.sp,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                )
                // The artist line tries the local album artist, then the iTunes artist, then an
                // empty string, so the line is never null.
                Text(
                    text       = nd.artist ?: ia.artistName ?: "",
                    color      = nsOnSurface2,
                    fontFamily = Outfit,
                    fontSize   = 12.sp,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                )
            }
            // Descargar álbum completo
            IconButton(onClick = { onDownload(ia) }) {
                // This same onDownload callback gets the album item here and single track items
                // from the missing rows, so its receiver is handed both kinds of ItunesItem.
                Icon(
                    Icons.Filled.DownloadForOffline, "Album herunterladen",
                    tint     = nsAccent,
                    modifier = Modifier.size(26.dp),
                )
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // The header above is already built from itunesAlbum and ndAlbum, so it stays visible
        // while loading. return@Column skips building the lists entirely.
        if (partialAlbum.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = nsAccent)
            }
            return@Column
        }

        // ── Listas ────────────────────────────────────────────────────
        val ndTitles = partialAlbum.ndSongs.map { normTrack(it.title) }.toSet()

        // A song with a null track number sorts as 999 and lands after the numbered ones. sortedBy
        // is stable, so ties keep their ndSongs order.
        val downloadedSongs = partialAlbum.ndSongs.sortedBy { it.track ?: 999 }

        // Pistas de iTunes cuyo título normalizado no está entre las descargadas
        val missingTracks = partialAlbum.iTracks
            .filter { normTrack(it.trackName) !in ndTitles }
            .sortedBy { it.trackNumber ?: 999 }

        // A track is missing when its normalized name is not among the held titles. For example,
        // "Don't Stop (Live)" and "dont stop live" both become "dontstoplive" and count as a
        // match. A null or all-punctuation name normalizes to "", so it matches any held song
        // whose title also normalizes to "".
        LazyColumn(modifier = Modifier.fillMaxSize()) {

            // ── Sección: Descargadas ──────────────────────────────
            if (downloadedSongs.isNotEmpty()) {
                // Play-all starts at index 0 of the same sorted list that is rendered below, so
                // the queue order matches the display order.
                item {
                    Button(
                        onClick  = { onPlay(downloadedSongs, 0) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = nsAccent),
                        shape    = RoundedCornerShape(8.dp),
                    ) {
                        Icon(Icons.Filled.PlayArrow, null,
                            tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("Reproducir descargadas", color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold, fontFamily = Outfit, fontSize = 13.sp)
                    }
                }
            }

            // The header and rows appear only when there are held songs, so an album with nothing
            // held shows just the missing section.
            if (downloadedSongs.isNotEmpty()) {
                item {
                    PartialSectionHeader(
                        title  = "Descargadas",
                        count  = downloadedSongs.size,
                        accent = false,
                    )
                }

                // The "dl_" prefix keeps these keys apart from the "miss_" keys of the other
                // section in the same LazyColumn. The play index is looked up by id rather than by
                // position. coerceAtLeast(0) turns a not-found -1 into the first song. onMore is
                // null when no context-menu callback was given; otherwise it is a lambda bound to
                // this row's song.
                itemsIndexed(
                    items          = downloadedSongs,
                    key            = { _, song -> "dl_${song.id}" },
                ) { _, song ->
                    SongRow(
                        song           = song,
                        coverUrl       = coverUrl(song.coverArt),
                        isPlaying      = playerState.currentSong?.id == song.id,
                        onPlay         = {
                            val logical = downloadedSongs.indexOfFirst { it.id == song.id }
                            onPlay(downloadedSongs, logical.coerceAtLeast(0))
                        },
                        onMore         = onShowContextMenu?.let { menu -> { menu(song) } },
                    )
                }
            }

            // A track with no trackId is compared as 0L, so its row shows as previewing only when
            // previewingId is 0L. Every missing track, with or without an id, gets a download and
            // preview action.
            if (missingTracks.isNotEmpty()) {
                item {
                    PartialSectionHeader(
                        title  = "Faltantes",
                        count  = missingTracks.size,
                        accent = true,
                    )
                }

                // Missing tracks without a trackId are keyed by their position instead, since
                // LazyColumn keys must be unique.
                itemsIndexed(
                    items       = missingTracks,
                    key         = { i, track -> track.trackId?.let { "miss_$it" } ?: "miss_pos_$i" },
                ) { _, track ->
                    PartialMissingTrackRow(
                        track      = track,
                        onDownload = { onDownload(track) },
                        onPreview  = { onPreview(track) },
                        isPlaying  = previewingId == (track.trackId ?: 0L),
                    )
                }
            }

            // The empty-state text appears only when both lists are empty. A single entry in
            // either list hides it.
            if (downloadedSongs.isEmpty() && missingTracks.isEmpty()) {
                item {
                    Box(
                        modifier         = Modifier.fillMaxWidth().padding(top = 64.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Sin canciones registradas",
                            color      = nsOnSurface2,
                            fontFamily = Outfit,
                            fontSize   = 13.sp,
                        )
                    }
                }
            }

            // Adds 100dp of empty space after the last item, so the final row can be scrolled that
            // far above the bottom edge.
            item { Spacer(Modifier.height(100.dp)) }
        }
    }
}

// ── Sub-composables ────────────────────────────────────────────────────────────

@Composable
private fun PartialSectionHeader(title: String, count: Int, accent: Boolean) {
    // Shows the title on the left and a count badge on the right, with a faint divider below. The
    // accent flag does not use the accent colour; true only dims the title to 70% alpha.
    Row(
        modifier          = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text          = title,
            color         = if (accent) nsOnSurface2.copy(alpha = 0.7f) else nsOnSurface2,
            fontFamily    = Outfit,
            fontSize      = 13.sp,
            fontWeight    = FontWeight.SemiBold,
            modifier      = Modifier.weight(1f),
        )
        // The badge shows the raw count, for example "12", in a small rounded chip whose padding
        // sits inside the clipped background.
        Text(
            text     = "$count",
            color    = nsOnSurface2.copy(alpha = 0.5f),
            fontFamily = Outfit,
            fontSize  = 11.sp,
            modifier  = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(nsSurface2)
                .padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color    = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
    )
}

/** Zeile für einen fehlenden iTunes-Titel: Vorschau abspielen/stoppen und einzeln herunterladen. */
@Composable
private fun PartialMissingTrackRow(track: ItunesItem, onDownload: () -> Unit, onPreview: () -> Unit, isPlaying: Boolean) {
    // The whole row calls onPreview, even when previewUrl is null and no preview button is drawn.
    // Whatever handles onPreview therefore also receives tracks that have no preview.
    Row(
        modifier          = Modifier.fillMaxWidth().clickable(onClick = onPreview).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null track number shows as a dash. The fixed 28dp width keeps the names lined up
        // whether the number has one digit or two.
        Text(
            text     = track.trackNumber?.toString() ?: "–",
            color    = nsOnSurface2, fontFamily = Outfit, fontSize = 12.sp,
            modifier = Modifier.width(28.dp),
        )
        // The name turns to the accent colour while this track's preview is active, in step with
        // the Stop icon below.
        Text(
            text     = track.trackName ?: "",
            color    = if (isPlaying) nsAccent else nsOnSurface2,
            fontFamily = Outfit, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The button only appears when a preview URL exists. The row and the button both call the
        // same onPreview, so start versus stop is decided by the caller through isPlaying.
        if (track.previewUrl != null) {
            IconButton(onClick = onPreview) {
                Icon(if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayCircle,
                    if (isPlaying) "Vorschau stoppen" else "Vorschau", tint = if (isPlaying) nsAccent else nsOnSurface2)
            }
        }
        // Downloads this one track, unlike the header button, which passes the whole album item.
        IconButton(onClick = onDownload) {
            Icon(Icons.Filled.DownloadForOffline, "Herunterladen", tint = nsAccent)
        }
    }
}
