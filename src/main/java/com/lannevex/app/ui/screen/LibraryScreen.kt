/*
 * Shows the library as one column whose body is chosen by ui.tab from LibraryViewModel, while
 * offline groups and used storage come from a separate OfflineViewModel. A LaunchedEffect reads
 * one-shot flags in LibraryIntent and clears them, so they act on this screen once. The tab bar
 * and the album sort both use LibChips, and the playlist, offline and artist lists share the
 * LibZeile row. Creating a playlist goes through a dialog that the local neuePlaylist state opens
 * and closes.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.LibraryIntent
import com.lannevex.app.offline.DownloadGroupEntity
import com.lannevex.app.ui.component.AlbumCard
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.AlbumSort
import com.lannevex.app.viewmodel.LibraryTab
import com.lannevex.app.viewmodel.LibraryViewModel
import com.lannevex.app.viewmodel.OfflineViewModel
import kotlinx.coroutines.launch

/** Library tabs: playlists (with "Neue Playlist"), offline groups, albums and artists. */
@Composable
fun LibraryScreen(
    coverUrl: (String) -> String?,
    onAlbum: (Album) -> Unit,
    onArtist: (Artist) -> Unit,
    onPlaylist: (Playlist) -> Unit,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onOpenOfflineGroup: (DownloadGroupEntity) -> Unit,
) {
    // viewModel() returns the same instance across recompositions for the current
    // ViewModelStoreOwner, so tab, sort and scroll state held there outlive this composable
    // leaving the screen.
    val vm: LibraryViewModel = viewModel()
    val offlineVm: OfflineViewModel = viewModel()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val ui by vm.state.collectAsStateWithLifecycle()
    val groups by offlineVm.groups.collectAsStateWithLifecycle()
    // Raw byte count, only shown on the offline tab as megabytes.
    val bytes by offlineVm.storageBytes.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Plain remember: the dialog flag resets to false whenever LibraryScreen leaves the
    // composition.
    var neuePlaylist by remember { mutableStateOf(false) }
    // "Alle anzeigen" under the followed artists in Favoriten opens the artists tab, followed only.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, so a flag set
        // elsewhere before navigating here is picked up on arrival.
        if (LibraryIntent.oeffneGefolgte) {
            // Cleared before acting, so coming back to the screen later does not switch tabs
            // again.
            LibraryIntent.oeffneGefolgte = false
            vm.selectTab(LibraryTab.ARTISTS)
            // Passes true explicitly instead of toggling, so the filter is on regardless of its
            // previous value.
            vm.nurGefolgteUmschalten(true)
        }
        // Eine auf ihrer Seite geänderte Playlist: die Liste neu laden.
        if (LibraryIntent.playlistsGeaendert) {
            LibraryIntent.playlistsGeaendert = false
            vm.reloadPlaylists()
        }
    }
    Column(Modifier.fillMaxSize()) {
        LvTopBar("Bibliothek", null)
        // The label lambda is an exhaustive when over LibraryTab, so a new tab entry will not
        // compile until it gets a label here.
        LibChips(LibraryTab.entries, ui.tab, { vm.selectTab(it) }) {
            when (it) { LibraryTab.PLAYLISTS -> "Playlists"; LibraryTab.OFFLINE -> "Offline"; LibraryTab.ALBUMS -> "Alben"; LibraryTab.ARTISTS -> "Künstler" }
        }
        // Errors from LibraryViewModel show above whichever tab is active.
        ui.error?.let { Text(it, color = nsError, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        when (ui.tab) {
            // Every list on this screen ends with 96 dp of bottom padding, leaving room below the
            // last row.
            LibraryTab.PLAYLISTS -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                item { LvActions { LvActionButton("Neue Playlist", Icons.Default.Add) { neuePlaylist = true } } }
                // The loading row sits under the action button; playlists already in state still
                // render below it.
                if (ui.isLoading) item { LvLoading() }
                // Lazy keys must be unique, so each playlist id may appear only once; rows without
                // coverArt skip coverUrl and pass null.
                items(ui.playlists, key = { it.id }) { pl ->
                    LibZeile(pl.coverArt?.let(coverUrl), pl.name, "${pl.songCount} Titel") { onPlaylist(pl) }
                }
            }
            LibraryTab.OFFLINE -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                // String.format uses the default locale here, e.g. 5_242_880 bytes gives "Belegt:
                // 5.0 MB", or "5,0 MB" under a German locale.
                item { LvMessage("Belegt: %.1f MB".format(bytes / 1_048_576.0)) }
                // The empty message appears together with the storage line, not instead of it.
                if (groups.isEmpty()) item { LvMessage("Noch nichts heruntergeladen") }
                // Per group, play fetches the songs inside a coroutine and only starts playback at
                // index 0 when the list is not empty, so an empty group does nothing; delete calls
                // deleteGroup at once without a dialog; tapping the row opens the group.
                items(groups, key = { it.groupId }) { g ->
                    LibZeile(g.coverArt?.let(coverUrl), g.name, "${g.downloadedTracks} / ${g.totalTracks} Titel", trailing = {
                        IconButton(onClick = {
                            scope.launch { offlineVm.songsForGroup(g.groupId).takeIf { it.isNotEmpty() }?.let { onPlaySongs(it, 0) } }
                        }) { Icon(Icons.Default.PlayArrow, "${g.name} abspielen", tint = nsAccent) }
                        IconButton(onClick = { offlineVm.deleteGroup(g.groupId) }) {
                            // Content descriptions include the group name, so each row's buttons
                            // are distinguishable to accessibility services.
                            Icon(Icons.Default.Delete, "${g.name} löschen", tint = nsOnSurface2)
                        }
                    }) { onOpenOfflineGroup(g) }
                }
            }
            LibraryTab.ALBUMS -> Column {
                LibChips(AlbumSort.entries, ui.albumSort, { vm.setAlbumSort(it) }) {
                    // Exhaustive when again: a new AlbumSort entry needs a label here.
                    when (it) { AlbumSort.NEWEST -> "Neueste"; AlbumSort.OLDEST -> "Älteste"; AlbumSort.AZ -> "A-Z" }
                }
                // Worked out on every recomposition: NEWEST uses the list as delivered, OLDEST
                // reverses that same list, and AZ prefers albumsByName, falling back to a
                // lowercase name sort, e.g. "beta", "Alpha" becomes Alpha, beta.
                val alben = when (ui.albumSort) {
                    AlbumSort.NEWEST -> ui.albumsByNewest
                    AlbumSort.OLDEST -> ui.albumsByNewest.reversed()
                    AlbumSort.AZ -> ui.albumsByName.ifEmpty { ui.albumsByNewest.sortedBy { it.name.lowercase() } }
                }
                if (ui.isLoading) LvLoading()
                // The grid state lives in the view model because this grid is dropped whenever
                // another tab is selected. Adaptive(150.dp) fits as many cells of at least 150 dp
                // as possible, e.g. a 360 dp screen minus 32 dp padding leaves 328 dp, giving 2
                // columns since 3 would need 474 dp with spacing.
                LazyVerticalGrid(GridCells.Adaptive(150.dp), state = vm.albumsGridState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(alben, key = { it.id }) { a -> AlbumCard(album = a, coverUrl = a.coverArt?.let(coverUrl), width = 150.dp, onClick = { onAlbum(a) }) }
                }
            }
            LibraryTab.ARTISTS -> Column {
                // A single chip acts as a toggle: selected is "Nur gefolgte" only while the filter
                // is on, otherwise null so nothing matches, and each click sends the negated
                // current value.
                LibChips(listOf("Nur gefolgte"), "Nur gefolgte".takeIf { ui.nurGefolgte }, { vm.nurGefolgteUmschalten(!ui.nurGefolgte) }) { it }
                // Flattens the index groups into one list in index order; with the filter off all
                // artists pass, with it on only those whose id is in gefolgteIds.
                val kuenstler = ui.artistIndexes.flatMap { it.artist }.filter { !ui.nurGefolgte || it.id in ui.gefolgteIds }
                if (ui.isLoading) LvLoading()
                // Scroll position is kept in the view model for the same reason as the album grid.
                LazyColumn(state = vm.artistsListState, contentPadding = PaddingValues(bottom = 96.dp)) {
                    items(kuenstler, key = { it.id }) { a ->
                        LibZeile(a.coverArt?.let(coverUrl), a.name, "${a.albumCount} Alben") { onArtist(a) }
                    }
                }
            }
        }
    }
    // Placed outside the Column so the dialog overlays whichever tab is showing.
    if (neuePlaylist) {
        // Created when the dialog appears and dropped when it closes, so each opening starts
        // empty; the confirm button sends the text as typed, including surrounding spaces, and is
        // disabled while it is blank.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { neuePlaylist = false },
            title = { Text("Neue Playlist") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { vm.createPlaylist(name); neuePlaylist = false }, enabled = name.isNotBlank()) { Text("Erstellen") }
            },
            dismissButton = { TextButton(onClick = { neuePlaylist = false }) { Text("Abbrechen") } },
        )
    }
}

/** Chip row in the Favoriten style; [selected] marks the active entry. */
@Composable
private fun <T> LibChips(entries: List<T>, selected: T?, onSelect: (T) -> Unit, label: (T) -> String) {
    // Generic over the entry type; an entry is selected when it equals selected, so null marks
    // none. Each call site gets its own horizontal scroll state.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        entries.forEach { e ->
            FilterChip(selected = e == selected, onClick = { onSelect(e) }, label = { Text(label(e), fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = nsAccent.copy(alpha = 0.2f), selectedLabelColor = nsAccent))
        }
    }
}

/** List row with cover, title, subtitle and optional trailing buttons. */
@Composable
private fun LibZeile(cover: String?, titel: String, unter: String, trailing: @Composable () -> Unit = {}, onClick: () -> Unit) {
    // The whole row is clickable; the trailing IconButtons handle their own clicks instead of
    // triggering onClick.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        LvCover(cover, 52)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so trailing buttons keep their size
        // and a long title is ellipsized to one line.
        Column(Modifier.weight(1f)) {
            Text(titel, color = nsOnSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle has no line limit, unlike the title.
            Text(unter, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
        }
        trailing()
    }
}
