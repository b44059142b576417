/*
 * Drives the artist page from ArtistViewModel's state and StarState's overrides, switching between
 * several modes. The concert sheet, the pin sheet and the download sheet open on top of the page,
 * while a partly held album or a missing album's track list replaces the page entirely through an
 * early return. The main page is a lazy list whose album groups come from categorizeAlbums, which
 * sets the library's albums against iAlbums; taps open a library album, load a partial or missing
 * album into the ViewModel, or open the download sheet. Shuffle songs arrive from the ViewModel
 * and an effect hands them to the player, and the preview stops when the screen leaves
 * composition. Helpers at the end build album groups, the two sheets and section titles.
 */
package com.lannevex.app.ui.screen

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ArtistKonzert
import com.lannevex.app.api.model.ConcertEvent
import com.lannevex.app.api.model.Song
import com.lannevex.app.api.model.fmtFanCount
import com.lannevex.app.data.StarState
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.ItunesDownloadSheet
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ArtistUiState
import com.lannevex.app.viewmodel.ArtistViewModel
import kotlinx.coroutines.launch

/**
 * Artist page: picture, follow (heart top right), shuffle, concerts and pin, the top songs, the albums
 * in Explore's categories (library, in part, missing), the catalogue's songs with preview and the
 * related artists of a pin (ArtistViewModel). A partly held album and a missing album's track list
 * open over the page; leaving the page stops the preview.
 */
@Composable
fun ArtistDetailScreen(
    coverUrlOf: (String) -> String?,
    state: PlayerState,
    playSongs: (List<Song>, Int) -> Unit,
    onAlbumClick: (Album) -> Unit,
    toggleStar: (Song) -> Unit,
    onContextMenu: (Song) -> Unit,
    onArtistClick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val vm: ArtistViewModel = viewModel()
    val ui by vm.state.collectAsStateWithLifecycle()
    val overrides by StarState.overrides.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // shuffleAll collects the songs in the ViewModel; the screen hands them to the player once.
    LaunchedEffect(ui.pendingShufflePlay) {
        // The effect runs again only when the list reference changes; playSongs gets -1 as its
        // start index, the value AlbumScreen also uses for shuffle.
        ui.pendingShufflePlay?.let { songs -> playSongs(songs, -1); vm.consumeShufflePlay() }
    }
    // onDispose runs when the screen leaves composition or vm changes, so the preview player never
    // keeps playing after the page is gone.
    DisposableEffect(vm) { onDispose { vm.stopPreview() } }
    // Back closes the partial album or the album's track list before it leaves the page.
    BackHandler(enabled = ui.partialAlbum != null || ui.subAlbumItem != null) {
        // The partial album is checked first, so when both views are set, the first back press
        // closes the partial album and the second closes the track list.
        if (ui.partialAlbum != null) vm.dismissPartialAlbum() else vm.dismissSubAlbum()
    }
    // The sheet is dismissed right after the download starts. The result message arrives later
    // through the callback and is shown as a short toast with the captured context.
    ui.downloadSheetItem?.let { item ->
        ItunesDownloadSheet(item, onDownload = { type ->
            vm.downloadItem(item, type) { _, msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
            vm.dismissDownloadSheet()
        }, onDismiss = vm::dismissDownloadSheet)
    }
    val artist = ui.artist
    // The concert sheet needs a loaded artist for its name, so it stays hidden while the artist is
    // null.
    if (ui.showEventsSheet && artist != null) KonzerteSheet(artist.name, ui.events, ui.eventsError, vm::dismissEventsSheet)
    if (ui.showPinPicker) PinSheet(ui, vm)
    val partial = ui.partialAlbum
    val sub = ui.subAlbumItem
    // The partial album takes precedence over the track list. Returning skips the whole page but
    // keeps the sheets composed above, and the cover lambda turns a null art id into an empty
    // string.
    if (partial != null) {
        PartialAlbumScreen(partial, state, { id -> id?.let(coverUrlOf) ?: "" }, ui.previewingId,
            playSongs, vm::togglePreview, vm::showDownloadSheet, vm::dismissPartialAlbum, onContextMenu)
        return
    }
    // Shows the missing album's tracks with preview and download buttons; the top-bar action
    // downloads the whole album.
    if (sub != null) {
        Column(Modifier.fillMaxSize()) {
            LvTopBar(ui.subAlbumTitle, vm::dismissSubAlbum) {
                IconButton(onClick = { vm.showDownloadSheet(sub) }) { Icon(Icons.Default.Download, "Album herunterladen", tint = nsAccent) }
            }
            LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                items(ui.subAlbumTracks.orEmpty()) { t ->
                    ItunesArtistTrackRow(t, ui.previewingId == t.trackId, { vm.togglePreview(t) }, { vm.showDownloadSheet(t) })
                }
                // A null track list means it is still loading, while an empty list shows no rows.
                if (ui.subAlbumTracks == null) item { LvLoading() }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        LvTopBar(artist?.name ?: "Künstler", onBack) {
            if (artist != null) {
                // The override wins over the artist's starred field, and the current state is
                // passed so the ViewModel can switch to the opposite state.
                val gefolgt = overrides[artist.id] ?: (artist.starred != null)
                IconButton(onClick = { vm.folgenUmschalten(artist.id, gefolgt) }) {
                    Icon(if (gefolgt) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        if (gefolgt) "Gefolgt" else "Folgen", tint = nsAccent)
                }
            }
        }
        when {
            // Loading is checked before the artist, so an older artist's page does not show while
            // a new one loads.
            ui.isLoading -> LvLoading()
            artist == null -> LvMessage(ui.error ?: "Künstler nicht gefunden")
            else -> LazyColumn(state = vm.pageListState, contentPadding = PaddingValues(bottom = 96.dp)) {
                item {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // A pinned image is preferred over the library's cover art.
                        AsyncImage(model = ui.pinnedImage ?: artist.coverArt?.let(coverUrlOf), contentDescription = artist.name,
                            contentScale = ContentScale.Crop, modifier = Modifier.size(150.dp).clip(CircleShape).background(nsSurface2))
                        Spacer(Modifier.height(10.dp))
                        Text(artist.name, color = nsOnSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
                        Text("${artist.album.size} Alben", color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit)
                        // The fan count line is shown only when the ViewModel has a count.
                        ui.fanCount?.let { Text("${fmtFanCount(it)} Fans", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit) }
                    }
                }
                item {
                    LvActions {
                        if (ui.topSongs.isNotEmpty()) {
                            LvActionButton("Top-Titel abspielen", Icons.Default.PlayArrow, primary = true) { playSongs(ui.topSongs, 0) }
                        }
                        // Disabled while the ViewModel is collecting songs for shuffle, so only
                        // one collection runs at a time.
                        LvActionButton(if (ui.isShuffling) "Lädt …" else "Zufällig", Icons.Default.Shuffle,
                            enabled = !ui.isShuffling) { vm.shuffleAll() }
                        LvActionButton("Konzerte", Icons.Default.Event) { vm.openEventsSheet() }
                        LvActionButton(if (ui.pin != null) "Angeheftet" else "Anheften", Icons.Default.PushPin) { vm.openPinPicker() }
                    }
                }
                if (ui.topSongs.isNotEmpty()) {
                    item { ArtistSection("Top-Titel") }
                    itemsIndexed(ui.topSongs, key = { i, s -> "$i:${s.id}" }) { i, song ->
                        SongRow(
                            song = song, coverUrl = song.coverArt?.let(coverUrlOf), isPlaying = state.currentSong?.id == song.id,
                            starred = song.starred != null, onPlay = { playSongs(ui.topSongs, i) },
                            onStarToggle = { toggleStar(song) }, onMore = { onContextMenu(song) },
                        )
                    }
                }
                // The groups below read three lists from the result: downloaded as pairs starting
                // with the library album, partial as triples of library album, iAlbums entry and a
                // count pair, and notDownloaded as iAlbums entries alone.
                val cats = categorizeAlbums(artist.album, ui.iAlbums)
                albumGruppe("In Library", cats.downloaded.map { (na, _) ->
                    AllAlbumEntry(na.name, na.year?.toString(), na.coverArt?.let(coverUrlOf), onClick = { onAlbumClick(na) })
                })
                // The badge prints the count pair as first/second, so (7, 12) reads "7/12"; the
                // artwork from iAlbums is preferred over the library cover.
                albumGruppe("Unvollständig", cats.partial.map { (na, ia, n) ->
                    AllAlbumEntry(na.name, na.year?.toString(), ia.artworkUrl100 ?: na.coverArt?.let(coverUrlOf), "${n.first}/${n.second}",
                        onClick = { vm.loadPartialAlbum(na, ia) }, onDownload = { vm.showDownloadSheet(ia) })
                })
                // The year is the first four characters of releaseDate, so a date string starting
                // "2019-" gives "2019". These entries are dimmed, and a tap loads their track
                // list.
                albumGruppe("Nicht heruntergeladen", cats.notDownloaded.map { ia ->
                    AllAlbumEntry(ia.collectionName ?: "—", ia.releaseDate?.take(4), ia.artworkUrl100, dimmed = true,
                        onClick = { vm.loadSubAlbum(ia) }, onDownload = { vm.showDownloadSheet(ia) })
                })
                // Shown while the catalogue data is loading, below any groups already built.
                if (ui.itunesLoading) item { LvLoading() }
                if (ui.iTracks.isNotEmpty()) {
                    item { ArtistSectionHeader("Songs") }
                    items(ui.iTracks) { t ->
                        ItunesArtistTrackRow(t, ui.previewingId == t.trackId, { vm.togglePreview(t) }, { vm.showDownloadSheet(t) })
                        // The preview's small player: its progress under the song that plays.
                        val p = ui.previewPlayer
                        if (p != null && ui.previewingId == t.trackId) {
                            // Progress is the position over the duration, so 15000 ms of 30000 ms
                            // fills half the bar.
                            LinearProgressIndicator(progress = { p.positionMs.toFloat() / p.durationMs }, color = nsAccent,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                        }
                    }
                }
                // Related artists come with a pin; a tap opens the library page of the same name.
                albumGruppe("Ähnliche Künstler", ui.pinnedRelated.map { r ->
                    AllAlbumEntry(r.artistName ?: "—", null, r.artworkUrl100, onClick = {
                        vm.viewModelScope.launch { vm.libraryArtistId(r.artistName)?.let(onArtistClick) }
                    })
                })
            }
        }
    }
}

/** One group of [entries] as on Explore's artist page: header with count, then a row of [AlbumThumb]s. */
private fun LazyListScope.albumGruppe(title: String, entries: List<AllAlbumEntry>) {
    // Empty groups emit nothing, so no header with a count of 0 appears.
    if (entries.isEmpty()) return
    // Emits two list items, the header with the count and then one horizontal row of thumbs for
    // all entries.
    item { ArtistSectionHeader(title, entries.size) }
    item {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(entries) { e -> AlbumThumb(e.name, e.year, e.artUrl, e.badge, e.dimmed, e.onClick, e.onDownload) }
        }
    }
}

/** The artist's upcoming concerts from the backend as rows of the artist news, or the backend's error text. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun KonzerteSheet(artistName: String, events: List<ConcertEvent>, error: String?, onDismiss: () -> Unit) {
    // The message shows when there is an error or no events, and an error text replaces "Keine
    // anstehenden Konzerte". Each event becomes an ArtistKonzert with empty strings for a missing
    // venue or offer, and the row's artist action only closes the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = nsSurface) {
        ArtistSection("Konzerte")
        if (error != null || events.isEmpty()) LvMessage(error ?: "Keine anstehenden Konzerte")
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            items(events) { e ->
                KonzertZeile(ArtistKonzert(artistName = artistName, titel = e.venue?.name.orEmpty(), datum = e.datetime,
                    stadt = e.venue?.city.orEmpty(), land = e.venue?.country.orEmpty(), url = e.offers.firstOrNull()?.url.orEmpty()),
                    onArtist = onDismiss)
            }
        }
    }
}

/** Pin picker: the Deezer candidates for the artist's name, a pasted Deezer link or ID, and removing the pin. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PinSheet(ui: ArtistUiState, vm: ArtistViewModel) {
    // The link text and the refused flag live only as long as the sheet is composed, so reopening
    // the sheet starts empty. Editing the link clears the refused flag.
    var link by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = vm::dismissPinPicker, containerColor = nsSurface) {
        Column(Modifier.padding(bottom = 24.dp)) {
            ArtistSection("Deezer-Künstler anheften")
            // While a search runs, the spinner sits above the candidate row, which still shows the
            // candidates held so far.
            if (ui.pinSearching) LvLoading()
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(ui.pinCandidates) { c ->
                    AlbumThumb(c.artistName ?: "—", c.fanCount?.let { "${fmtFanCount(it)} Fans" }, c.artworkUrl100, onClick = { vm.pinCandidate(c) })
                }
            }
            OutlinedTextField(link, { link = it; refused = false }, singleLine = true, isError = refused,
                placeholder = { Text("Deezer-Link oder ID") },
                supportingText = if (refused) { { Text("Kein Deezer-Künstlerlink") } } else null,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
            Row(Modifier.padding(horizontal = 8.dp)) {
                // pinByLink reports through ok whether the text was accepted, and a refusal turns
                // the field into its error state with the supporting text.
                TextButton(onClick = { vm.pinByLink(link) { ok -> refused = !ok } }) { Text("Per Link anheften", color = nsAccent) }
                // Removing a pin is offered only while one is set.
                if (ui.pin != null) TextButton(onClick = vm::clearPin) { Text("Anheftung lösen", color = nsAccent) }
            }
        }
    }
}

/**
 * A plain section title in the secondary colour, used for the top songs and for both sheets'
 * headings.
 */
@Composable
private fun ArtistSection(title: String) {
    Text(title, color = nsOnSurface2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp))
}
