/*
 * Combines catalogue search and album charts with a search of the own library, and stacks detail
 * overlays on top of the list. The state of ExploreViewModel picks the single view that renders:
 * partial album, then artist page, then selected album, otherwise the tabbed search list. The
 * download sheet can appear over any of these views. Back arrows and system back call ViewModel
 * close functions that clear the matching state field, which lets the next view in that order
 * appear. The library tab skips the ViewModel and searches the app repository in LibrarySearch.
 * header and ExploreRow give both tabs the same headings and rows.
 */
package com.lannevex.app.ui.screen

import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.SearchResult3
import com.lannevex.app.api.model.Song
import com.lannevex.app.getApp
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.ItunesDownloadSheet
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ExploreTab
import com.lannevex.app.viewmodel.ExploreViewModel

/**
 * Erkunden: Katalogsuche (Künstler, Alben, Titel) und Album-Charts im Reiter „Entdecken", Suche in
 * der eigenen Bibliothek im Reiter „Bibliothek". Künstlerseite, unvollständiges Album, Albumtitel
 * und Download-Auswahl liegen als Überlagerungen darüber; Zurück schließt die oberste.
 */
@Composable
fun ExploreScreen(
    coverUrl: (String) -> String,
    playerState: PlayerState,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onAlbumOpen: (Album) -> Unit,
    onArtistOpen: (Artist) -> Unit,
    showContextMenu: (Song) -> Unit,
    @Suppress("UNUSED_PARAMETER") setOverlayBack: (() -> Unit) -> Unit,
    onOpenImporter: () -> Unit,
) {
    // The ViewModel is scoped to the owner, so queries, overlay state and the list's scroll state
    // outlive recomposition.
    val vm: ExploreViewModel = viewModel()
    val s by vm.state.collectAsStateWithLifecycle()
    // Eine Vorschau endet, wenn der Bildschirm verlassen wird.
    DisposableEffect(Unit) { onDispose { vm.stopPreview() } }
    // The context is captured during composition because Toasts are shown later from a download
    // callback, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Closes only the topmost layer, checking in the same order the views render below: partial
    // album, then the all-albums view inside the artist page, then the artist page, and otherwise
    // the selected album. Each back press removes one layer, so an artist page with all-albums
    // open needs two presses to close.
    val closeTop: () -> Unit = {
        when {
            s.partialAlbum != null -> vm.dismissPartialAlbum()
            s.artistAllAlbumsTitle != null -> vm.closeArtistAllAlbums()
            s.artistDetail != null -> vm.closeArtistDetail()
            else -> vm.dismissAlbum()
        }
    }
    // Back is intercepted only while one of these three fields is set. The all-albums view is
    // covered through artistDetail, because it is passed into the artist screen.
    val overlayOpen = s.partialAlbum != null || s.artistDetail != null || s.selectedAlbum != null
    // setOverlayBack cannot take null, so a closer handed to the shell would keep swallowing back
    // after the overlays close; the screen therefore handles back for its overlays itself.
    BackHandler(enabled = overlayOpen, onBack = closeTop)

    // The sheet is composed before the when block, so it appears over whichever view is active.
    // Only a non-null message from the download callback becomes a Toast. The sheet is dismissed
    // right after downloadItem is called.
    s.downloadItem?.let { item ->
        ItunesDownloadSheet(item, onDownload = { type ->
            vm.downloadItem(item, type) { _, msg -> msg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
            vm.dismissDownloadSheet()
        }, onDismiss = vm::dismissDownloadSheet)
    }
    // Copying the state fields into locals lets the branches below smart-cast them to non-null.
    val partial = s.partialAlbum
    val artist = s.artistDetail
    val album = s.selectedAlbum
    when {
        // The cover resolver for this screen maps a null id to an empty string, while the artist
        // screen below receives null for the same case.
        partial != null -> PartialAlbumScreen(partial, playerState, { id -> id?.let(coverUrl) ?: "" }, s.playingTrackId,
            onPlaySongs, vm::togglePreview, vm::showDownloadSheet, vm::dismissPartialAlbum, showContextMenu)
        // The all-albums query is passed in as its current value and written back through the
        // lambda, so the ViewModel holds the text of that field.
        artist != null -> ItunesArtistScreen(
            artistState = artist, playerState = playerState, coverUrl = { id -> id?.let(coverUrl) },
            onBack = vm::closeArtistDetail, onAlbumClick = onAlbumOpen, onPartialAlbumOpen = vm::loadPartialAlbum,
            onSongPlay = onPlaySongs, onDownload = vm::showDownloadSheet, onItunesAlbumOpen = vm::loadAlbum,
            onItunesTrackPreview = vm::togglePreview, previewingId = s.playingTrackId,
            allAlbumsOpen = s.artistAllAlbumsTitle, onOpenAllAlbums = vm::openArtistAllAlbums,
            onCloseAllAlbums = vm::closeArtistAllAlbums, allAlbumsGrid = vm.allAlbumsGrid,
            allAlbumsQuery = vm.allAlbumsQuery.value, onAllAlbumsQueryChange = { vm.allAlbumsQuery.value = it })
        // The selected album view shows the title, a download button for the whole album, a link
        // to its artist and the track list.
        album != null -> Column(Modifier.fillMaxSize().background(nsBackground).statusBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = vm::dismissAlbum) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = nsOnSurface) }
                Text(s.albumTitle, color = nsOnSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.showDownloadSheet(album) }) { Icon(Icons.Default.Download, "Album herunterladen", tint = nsAccent) }
            }
            TextButton(onClick = { vm.openArtistOfAlbum(album) }) { Text(album.artistName ?: "Künstler", color = nsAccent) }
            LazyColumn(Modifier.fillMaxSize()) {
                // orEmpty renders no rows while albumTracks is still null, and the spinner below
                // marks that state. null therefore means loading, and an empty list means the
                // album has no tracks.
                items(s.albumTracks.orEmpty()) { t ->
                    ItunesArtistTrackRow(t, s.playingTrackId == t.trackId, { vm.togglePreview(t) }, { vm.showDownloadSheet(t) })
                }
                if (s.albumTracks == null) item { CircularProgressIndicator(Modifier.padding(24.dp), color = nsAccent) }
            }
        }
        else -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Erkunden", color = nsOnSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
                    modifier = Modifier.weight(1f))
                TextButton(onClick = onOpenImporter) { Text("Importieren", color = nsAccent) }
            }
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips compare against the single s.tab, so exactly one of them is selected
                // at a time.
                FilterChip(s.tab == ExploreTab.GLOBAL, { vm.selectTab(ExploreTab.GLOBAL) }, { Text("Entdecken") })
                FilterChip(s.tab == ExploreTab.LIBRARY, { vm.selectTab(ExploreTab.LIBRARY) }, { Text("Bibliothek") })
            }
            // Both tabs share one query, so the typed text survives a tab switch. The library tab
            // searches it as soon as it is shown.
            OutlinedTextField(s.query, vm::onQueryChange, singleLine = true, placeholder = { Text("Künstler, Alben, Titel suchen") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
            // For the library tab, return@Column ends the column here, so the catalogue error and
            // list below are not composed.
            if (s.tab == ExploreTab.LIBRARY) {
                LibrarySearch(s.query, coverUrl, playerState, onPlaySongs, onAlbumOpen, onArtistOpen, showContextMenu)
                return@Column
            }
            // A catalogue error is shown above the list and does not replace it.
            s.error?.let { Text(it, color = nsOnSurface2, modifier = Modifier.padding(16.dp)) }
            // searchListState lives in the ViewModel. The list leaves composition while an overlay
            // is shown, and its scroll position is still there when the list returns.
            LazyColumn(Modifier.fillMaxSize(), state = vm.searchListState) {
                // The spinner shows while a search runs, or while charts load with an empty query;
                // once a query is typed, chart loading no longer matters.
                if (s.isLoading || (s.query.isBlank() && s.chartsLoading)) item { CircularProgressIndicator(Modifier.padding(24.dp), color = nsAccent) }
                if (s.query.isBlank()) {
                    // With an empty query the list shows charts instead of search hits. The
                    // heading is added even while the chart list is still empty.
                    header("Top-Alben")
                    // Each chart entry becomes a collection-type ItunesItem so that tapping it
                    // reuses loadAlbum. collectionId is the id attribute parsed as a Long, or null
                    // if it is missing or not numeric. The artwork is the entry's last image
                    // label. Rank is index + 1, so the first entry reads "1. " followed by the
                    // album name.
                    itemsIndexed(s.charts) { i, e ->
                        val item = ItunesItem(wrapperType = "collection", collectionId = e.id.attributes?.imId?.toLongOrNull(),
                            collectionName = e.name.label, artistName = e.artist.label, artworkUrl100 = e.image.lastOrNull()?.label)
                        ExploreRow(item.artworkUrl100, "${i + 1}. ${item.collectionName ?: ""}", item.artistName) { vm.loadAlbum(item) }
                    }
                } else {
                    if (s.artists.isNotEmpty()) header("Künstler")
                    // Artists get round artwork and their genre as subtitle; tapping opens the
                    // artist overlay.
                    items(s.artists) { a -> ExploreRow(a.artworkUrl100, a.artistName ?: "", a.primaryGenreName, circle = true) { vm.openArtistDetail(a) } }
                    if (s.albums.isNotEmpty()) header("Alben")
                    // Album rows carry a download button, while tapping the row itself opens the
                    // album overlay.
                    items(s.albums) { a -> ExploreRow(a.artworkUrl100, a.collectionName ?: "", a.artistName, onDownload = { vm.showDownloadSheet(a) }) { vm.loadAlbum(a) } }
                    if (s.tracks.isNotEmpty()) header("Titel")
                    // A track is highlighted when its trackId equals the id of the playing
                    // preview, and tapping it starts or stops that preview.
                    items(s.tracks) { t -> ItunesArtistTrackRow(t, s.playingTrackId == t.trackId, { vm.togglePreview(t) }, { vm.showDownloadSheet(t) }) }
                }
            }
        }
    }
}

/** Treffer der Bibliothekssuche (search3): Künstler, Alben und Titel. */
@Composable
private fun LibrarySearch(
    query: String, coverUrl: (String) -> String, playerState: PlayerState, onPlaySongs: (List<Song>, Int) -> Unit,
    onAlbumOpen: (Album) -> Unit, onArtistOpen: (Artist) -> Unit, showContextMenu: (Song) -> Unit,
) {
    // The library search calls the app repository directly instead of going through a ViewModel.
    val repo = getApp(LocalContext.current).repository
    // remember keeps the last result across recompositions, and it starts out as an empty
    // SearchResult3.
    var result by remember { mutableStateOf(SearchResult3()) }
    // Keying the effect on the query cancels a running search whenever the text changes, so only
    // the newest query assigns a result. A blank query clears the hits without a request. A failed
    // search also yields an empty result, so errors appear as no hits. The query is trimmed before
    // it is sent.
    LaunchedEffect(query) {
        result = if (query.isBlank()) SearchResult3() else runCatching { repo.search(query.trim()) }.getOrDefault(SearchResult3())
    }
    LazyColumn(Modifier.fillMaxSize()) {
        if (result.artist.isNotEmpty()) header("Künstler")
        items(result.artist) { a -> ExploreRow(a.coverArt?.let(coverUrl), a.name, "${a.albumCount} Alben", circle = true) { onArtistOpen(a) } }
        if (result.album.isNotEmpty()) header("Alben")
        items(result.album) { a -> ExploreRow(a.coverArt?.let(coverUrl), a.name, a.artist) { onAlbumOpen(a) } }
        if (result.song.isNotEmpty()) header("Titel")
        // Tapping a song passes the whole song list and its index, so playback continues through
        // the remaining hits.
        itemsIndexed(result.song) { i, song ->
            SongRow(song = song, coverUrl = song.coverArt?.let(coverUrl), isPlaying = playerState.currentSong?.id == song.id,
                onPlay = { onPlaySongs(result.song, i) }, onMore = { showContextMenu(song) })
        }
    }
}

/**
 * As an extension on LazyListScope, header adds its own item, and both tabs use it for their
 * section titles.
 */
private fun LazyListScope.header(title: String) = item {
    Text(title, color = nsOnSurface2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp))
}

/**
 * With circle set, the 24 dp corners are half of the 48 dp image, which turns it into a full
 * circle.
 */
@Composable
private fun ExploreRow(art: String?, title: String, subtitle: String?, circle: Boolean = false,
                       onDownload: (() -> Unit)? = null, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(art, null, Modifier.size(48.dp).clip(RoundedCornerShape(if (circle) 24.dp else 6.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = nsOnSurface, fontSize = 14.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
        }
        // The download button is its own clickable inside the clickable row and consumes its tap,
        // so pressing it does not also open the row.
        if (onDownload != null) IconButton(onClick = onDownload) { Icon(Icons.Default.Download, "Herunterladen", tint = nsOnSurface2) }
    }
}
