/*
 * Shows the user's starred songs, followed artists and saved albums, with a row of chips to
 * reorder the songs. StarredScreen loads everything once into remembered state and derives a
 * sorted song list from the chosen sort. It then picks one of four views: a spinner, an error
 * text, an empty text or a lazy list. The private composables below build the list's headers,
 * horizontal rows and song rows; they change no data themselves and pass every tap back through
 * the caller's callbacks, such as onPlay, onStarToggle, onArtistClick and onAlbumClick. The
 * LazyColumn and Rollbalken share one list state, so both follow the same scroll position.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.Song
import com.lannevex.app.getApp
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.AlbumCard
import com.lannevex.app.ui.component.Rollbalken
import com.lannevex.app.ui.component.SongRow as SongZeile
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import java.util.Locale

/**
 * Maximum number of followed-artist tiles shown in the horizontal row; any further artists are
 * counted on a single "Alle anzeigen" tile instead.
 */
private const val GEZEIGT = 10

@Composable
fun StarredScreen(
    coverUrl: (String) -> String?,
    playerState: PlayerState,
    onPlay: (List<Song>, Int) -> Unit,
    onStarToggle: (Song) -> Unit,
    onShowContextMenu: ((Song) -> Unit)? = null,
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (String) -> Unit = {},
    onOpenNews: () -> Unit = {},
    onOpenFollowed: () -> Unit = {},
) {
    // The repository comes from the application object reached through the current context, and it
    // is the only data source of this screen.
    val repo = getApp(LocalContext.current).repository
    var songs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var gefolgteKuenstler by remember { mutableStateOf<List<Artist>>(emptyList()) }
    var gemerkteAlben by remember { mutableStateOf<List<Album>>(emptyList()) }
    // Starts as true so the first frame shows the spinner before LaunchedEffect has run; both the
    // success path and the failure path set it to false.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf(StarredSort.NEWEST) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not again on
    // recomposition; starring changes made through onStarToggle do not rerun this effect.
    LaunchedEffect(Unit) {
        try {
            val markiert = repo.getStarred()
            songs = markiert.song
            // Names are compared in lowercase, so "alpha" comes before "Beta"; a plain string sort
            // would reverse them because uppercase letters sort first.
            gefolgteKuenstler = markiert.artist.sortedBy { it.name.lowercase() }
            // created is compared as a string with the newest first; albums with no created value
            // use "" and so land at the end.
            gemerkteAlben = markiert.album.sortedByDescending { it.created ?: "" }
            loading = false
        } catch (e: Exception) {
            // Only the message is kept. An exception with a null message leaves error null, so
            // with loading now false the branch below falls through to the empty view or the list
            // instead of showing an error.
            error = e.message; loading = false
        }
    }

    // The list is recomputed only when songs or sort changes. Kotlin's sortedBy is stable, so
    // songs with equal keys keep the order in which the repository returned them.
    val sorted = remember(songs, sort) {
        when (sort) {
            // starred is compared as a string, and a null value becomes "", so such songs go last
            // under NEWEST and first under OLDEST.
            StarredSort.NEWEST -> songs.sortedByDescending { it.starred ?: "" }
            StarredSort.OLDEST -> songs.sortedBy { it.starred ?: "" }
            StarredSort.AZ -> songs.sortedBy { it.title.lowercase() }
            // Artist and title are joined into one key, so songs by the same artist are then
            // ordered by title; for example, artist "abc" with titles "x" and "y" gives the keys
            // "abcx" before "abcy".
            StarredSort.BY_ARTIST -> songs.sortedBy { "${it.artist?.lowercase()}${it.title.lowercase()}" }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Title row with the news button (only when artists are followed)
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 24.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the remaining width, which keeps the news button at
            // the right edge.
            Text("Favoriten", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
            if (gefolgteKuenstler.isNotEmpty()) {
                TextButton(onClick = onOpenNews) { StarredNewsLabel() }
            }
        }

        // Sort filter chips
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)) {
            // One chip is built for each StarredSort entry; tapping a chip sets sort, which makes
            // the remembered sorted list above recompute.
            StarredSort.entries.forEach { s ->
                FilterChip(
                    selected = sort == s,
                    onClick = { sort = s },
                    label = { Text(when(s) {
                        StarredSort.NEWEST -> "Neueste"
                        StarredSort.OLDEST -> "Älteste"
                        StarredSort.AZ -> "A-Z"
                        StarredSort.BY_ARTIST -> "Künstler"
                    }, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = nsAccent.copy(alpha = 0.2f),
                        selectedLabelColor = nsAccent,
                        selectedLeadingIconColor = nsAccent
                    )
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // Branch order matters: loading wins over error, and the empty text appears only when
        // songs, artists and albums are all empty, so a screen with a single followed artist still
        // shows the list.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = nsAccent)
            }
            error != null -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            sorted.isEmpty() && gefolgteKuenstler.isEmpty() && gemerkteAlben.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("Noch keine Favoriten", color = nsOnSurface2)
            }
            else -> {
                // Created inside this branch and handed to both the LazyColumn and Rollbalken, so
                // the scroll indicator reads the same position as the list.
                val listState = rememberLazyListState()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(state = listState) {
                        // Gefolgte Künstler
                        if (gefolgteKuenstler.isNotEmpty()) {
                            item { GefolgteKuenstlerHeader(gefolgteKuenstler) }
                            item {
                                GefolgteKuenstlerRow(
                                    gefolgteKuenstler, coverUrl, onArtistClick, onOpenFollowed
                                )
                            }
                        }

                        // Markierte Alben
                        if (gemerkteAlben.isNotEmpty()) {
                            item { GemerkteAlbenHeader(gemerkteAlben) }
                            item { GemerkteAlbenRow(gemerkteAlben, coverUrl, onAlbumClick) }
                        }

                        // The "Songs" heading appears only when another section sits above it;
                        // with 5 songs and no artists or albums, the songs start directly under
                        // the divider.
                        if (sorted.isNotEmpty() && (gefolgteKuenstler.isNotEmpty() || gemerkteAlben.isNotEmpty())) {
                            item { SongsHeader(sorted) }
                        }
                        // Song ids are the item keys, and LazyColumn requires unique keys. The
                        // index i points into sorted, the same list handed to SongRow, so playback
                        // starts at the tapped song in the current sort order.
                        itemsIndexed(sorted, key = { _, s -> s.id }) { i, song ->
                            SongRow(sorted, i, song, coverUrl, playerState, onPlay, onStarToggle, onShowContextMenu)
                        }
                        // The footer is added even when there are no songs, so the last horizontal
                        // row also keeps room at the bottom.
                        item { StarredFooter() }
                    }
                    Rollbalken(
                        state = listState,
                        modifier = Modifier.align(Alignment.CenterEnd).padding(vertical = 4.dp),
                        farbe = nsOnSurface2,
                    )
                }
            }
        }
    }
}

/**
 * Shared heading style for the three section headers; each of them puts the item count after a
 * middle dot.
 */
@Composable
private fun FavoritenLabel(titel: String) {
    Text(
        titel,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 8.dp),
        color = nsOnSurface2,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = outfit,
    )
}

@Composable
private fun GefolgterKuenstler(name: String, bild: String?, albumCount: Int, onClick: () -> Unit) {
    // The fixed 110 dp width matches the round image, so a long name is ellipsized instead of
    // widening the tile.
    Column(Modifier.width(110.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = bild,
            contentDescription = name,
            modifier = Modifier.size(110.dp).clip(CircleShape).background(nsSurface2),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // albumCount is shown as it is, 0 and 1 included, always with the plural label.
        Text("$albumCount Alben", color = nsOnSurface2, fontSize = 11.sp, fontFamily = outfit, maxLines = 1)
    }
}

@Composable
private fun AlleAnzeigen(weitere: Int, onClick: () -> Unit) {
    // Uses the same 110 dp footprint as GefolgterKuenstler, so the extra tile lines up with the
    // artist tiles.
    Column(Modifier.width(110.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(110.dp).clip(CircleShape).background(nsSurface2), contentAlignment = Alignment.Center) {
            Text("→", color = nsAccent, fontSize = 26.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Alle anzeigen",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
            maxLines = 1,
        )
        // weitere is the number of artists left out of the row; the only caller creates this tile
        // just when that number is positive.
        Text("+$weitere weitere", color = nsOnSurface2, fontSize = 11.sp, fontFamily = outfit, maxLines = 1)
    }
}

@Composable
private fun StarredNewsLabel() {
    Text("Neuerscheinungen", color = nsAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
}

@Composable
private fun GefolgteKuenstlerHeader(kuenstler: List<Artist>) = FavoritenLabel("Gefolgte Künstler · ${kuenstler.size}")

/** Shows the first [GEZEIGT] followed artists; more than that adds an [AlleAnzeigen] tile. */
@Composable
private fun GefolgteKuenstlerRow(
    kuenstler: List<Artist>,
    coverUrl: (String) -> String?,
    onArtistClick: (String) -> Unit,
    onOpenFollowed: () -> Unit,
) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the first GEZEIGT artists of the name-sorted list are composed, keyed by id.
        items(kuenstler.take(GEZEIGT), key = { it.id }) { a ->
            GefolgterKuenstler(a.name, a.coverArt?.let(coverUrl), a.albumCount) { onArtistClick(a.id) }
        }
        // With 14 followed artists the row shows 10 tiles plus one reading "+4 weitere"; with
        // exactly 10, no extra tile appears. Tapping the extra tile calls onOpenFollowed.
        if (kuenstler.size > GEZEIGT) item { AlleAnzeigen(kuenstler.size - GEZEIGT, onOpenFollowed) }
    }
}

@Composable
private fun GemerkteAlbenHeader(alben: List<Album>) = FavoritenLabel("Gemerkte Alben · ${alben.size}")

@Composable
private fun GemerkteAlbenRow(alben: List<Album>, coverUrl: (String) -> String?, onAlbumClick: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Unlike the artist row, this row has no cap and shows every saved album, keyed by album
        // id.
        items(alben, key = { it.id }) { album ->
            AlbumCard(album = album, coverUrl = album.coverArt?.let(coverUrl), onClick = { onAlbumClick(album.id) })
        }
    }
}

@Composable
private fun SongsHeader(songs: List<Song>) = FavoritenLabel("Songs · ${songs.size}")

/** One starred song; a tap plays [list] from [index]. */
@Composable
private fun SongRow(
    list: List<Song>,
    index: Int,
    song: Song,
    coverUrl: (String) -> String?,
    playerState: PlayerState,
    onPlay: (List<Song>, Int) -> Unit,
    onStarToggle: (Song) -> Unit,
    onShowContextMenu: ((Song) -> Unit)?,
) {
    // isPlaying matches only by id against the player's current song. starred is true whenever the
    // song carries any starred value. onMore stays null when no context-menu callback was given;
    // otherwise it wraps the callback with this song.
    SongZeile(
        song = song,
        coverUrl = song.coverArt?.let(coverUrl),
        isPlaying = playerState.currentSong?.id == song.id,
        starred = song.starred != null,
        onPlay = { onPlay(list, index) },
        onStarToggle = { onStarToggle(song) },
        onMore = onShowContextMenu?.let { menu -> { menu(song) } },
    )
}

/** Leaves room below the last song for the mini player. */
@Composable
private fun StarredFooter() = Spacer(Modifier.height(96.dp))
