/*
 * Builds the album page from AlbumViewModel's flows and StarState's overrides, together with small
 * internal building blocks (top bar, action row, pill button, cover, loading and message boxes),
 * several of which ArtistDetailScreen also uses. AlbumScreen picks one of three bodies: a loading
 * box, a message, or a lazy list made of a header, an action row and one SongRow per track.
 * Playback, song starring, the context menu and artist navigation go out through the lambda
 * parameters, while album starring and downloading go to the ViewModel.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.StarState
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.formatGesamtdauer
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.AlbumViewModel

/** Album page: cover, play/shuffle/star/download actions and the track list (AlbumViewModel). */
@Composable
fun AlbumScreen(
    coverUrlOf: (String) -> String?,
    state: PlayerState,
    playSongs: (List<Song>, Int) -> Unit,
    toggleStar: (Song) -> Unit,
    onContextMenu: (Song) -> Unit,
    onArtistClick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val vm: AlbumViewModel = viewModel()
    val ui by vm.state.collectAsStateWithLifecycle()
    // Download progress of the album's tracks, used below only to decide whether the album counts
    // as offline.
    val group by vm.downloadGroup.collectAsStateWithLifecycle()
    val downloading by vm.isDownloading.collectAsStateWithLifecycle()
    // Map from id to a starred flag that takes precedence over the starred field of the loaded
    // snapshot.
    val overrides by StarState.overrides.collectAsStateWithLifecycle()
    val album = ui.album
    Column(Modifier.fillMaxSize()) {
        LvTopBar(album?.name ?: "Album", onBack)
        // isLoading is checked first, so nothing from an older album shows while loading. A
        // missing album shows the ViewModel's error, or the fallback text when there is none.
        when {
            ui.isLoading -> LvLoading()
            album == null -> LvMessage(ui.error ?: "Album nicht gefunden")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A null coverArt id gives a null URL, and the cover then shows only its
                        // background colour.
                        LvCover(album.coverArt?.let(coverUrlOf), 120)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(album.name, color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                                fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The artist name is always shown when present, but a tap does
                            // something only when artistId is also non-null.
                            album.artist?.let { name ->
                                Text(name, color = nsAccent, fontSize = 14.sp, fontFamily = outfit,
                                    modifier = Modifier.clickable { album.artistId?.let(onArtistClick) })
                            }
                            // listOfNotNull drops a missing year, and tracks without a duration
                            // count as 0 s. For example, year 2019 and 12 tracks give "2019 · 12
                            // Titel · " followed by the formatted total.
                            Text(listOfNotNull(album.year?.toString(), "${album.song.size} Titel",
                                formatGesamtdauer(album.song.sumOf { it.duration ?: 0 })).joinToString(" · "),
                                color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                        }
                    }
                }
                item {
                    // StarState's override map wins over the snapshot, as for songs in SongRow.
                    val gemerkt = overrides[album.id] ?: (album.starred != null)
                    // Offline only when a group exists, it has at least one track, and all its
                    // tracks are downloaded: 10 of 10 is offline, 9 of 10 is not, and 0 of 0 is
                    // not. The "== true" turns a null group into false.
                    val offline = group?.let { it.totalTracks > 0 && it.downloadedTracks >= it.totalTracks } == true
                    LvActions {
                        LvActionButton("Abspielen", Icons.Default.PlayArrow, primary = true) { playSongs(album.song, 0) }
                        // Start index -1 is the value used for shuffled playback, as on the artist
                        // page; the play button above starts at index 0.
                        LvActionButton("Zufällig", Icons.Default.Shuffle) { playSongs(album.song, -1) }
                        LvActionButton(if (gemerkt) "Gemerkt" else "Merken",
                            if (gemerkt) Icons.Default.Favorite else Icons.Default.FavoriteBorder) {
                            // The current state is passed in so the ViewModel can switch to the
                            // opposite state.
                            vm.merkenUmschalten(album.id, gemerkt)
                        }
                        // "Lädt …" takes precedence over "Offline", and the button is disabled in
                        // both states, so a download cannot be started twice or for an album that
                        // is complete.
                        LvActionButton(
                            when { downloading -> "Lädt …"; offline -> "Offline"; else -> "Herunterladen" },
                            Icons.Default.Download, enabled = !downloading && !offline,
                        ) { vm.downloadAlbum() }
                    }
                }
                // The key combines position and id, so a song listed twice still gets two distinct
                // keys.
                itemsIndexed(album.song, key = { i, s -> "$i:${s.id}" }) { i, song ->
                    SongRow(
                        song = song, coverUrl = null, isPlaying = state.currentSong?.id == song.id,
                        trackNumber = song.track ?: (i + 1), starred = song.starred != null,
                        onPlay = { playSongs(album.song, i) }, onStarToggle = { toggleStar(song) },
                        onMore = { onContextMenu(song) },
                    )
                }
            }
        }
    }
}

// ── Shared pieces of the detail screens ──────────────────────────────────────

/** Title row with an optional back arrow and trailing [actions]. */
@Composable
internal fun LvTopBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    // Without a back arrow, a 12 dp spacer keeps the title off the edge. The title's weight(1f)
    // pushes the actions to the end and ellipsizes a long title.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = nsOnSurface)
            }
        } else Spacer(Modifier.width(12.dp))
        Text(title, color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        actions()
    }
}

/** Horizontally scrolling row of [LvActionButton]s. */
@Composable
internal fun LvActions(content: @Composable RowScope.() -> Unit) {
    // Scrolls sideways, so extra buttons extend past the screen edge instead of being squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Pill button with icon and visible label; [primary] fills it with the accent colour. */
@Composable
internal fun LvActionButton(
    label: String,
    icon: ImageVector,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A primary button always uses the background colour on the accent fill, even when disabled;
    // only non-primary buttons dim to nsOnSurface2 when disabled.
    val fg = if (primary) nsBackground else if (enabled) nsOnSurface else nsOnSurface2
    // Clipping before background and clickable makes the fill and the ripple follow the rounded
    // shape; padding after clickable makes the padded area tappable too.
    Row(Modifier.clip(RoundedCornerShape(20.dp)).background(if (primary) nsAccent else nsSurface)
        .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
    }
}

/** Square cover of [sizeDp] with rounded corners. */
@Composable
internal fun LvCover(url: String?, sizeDp: Int) {
    // A null URL leaves only the nsSurface2 background visible in the rounded square.
    AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(sizeDp.dp).clip(RoundedCornerShape(10.dp)).background(nsSurface2))
}

/**
 * A spinner centred in a full-width box of fixed 240 dp height, so a loading body keeps a stable
 * size.
 */
@Composable
internal fun LvLoading() {
    Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = nsAccent)
    }
}

/**
 * Centred secondary-colour text with 32 dp padding, used for empty and error states.
 */
@Composable
internal fun LvMessage(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = nsOnSurface2, fontSize = 14.sp, fontFamily = outfit)
    }
}
