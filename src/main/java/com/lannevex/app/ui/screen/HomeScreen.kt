/*
 * Builds a home screen for album and genre data as one scrolling list: a header with a greeting, a
 * notification badge and a settings button, then a loading indicator, an error with retry, or the
 * content sections. HomeScreen reads HomeViewModel's state flow and NotificationStore's items
 * flow, both collected with lifecycle awareness, and passes every user action out through its
 * callback parameters. Each content section is added only when its list or value in HomeUiState is
 * present, in a fixed order: hero, genres, recently added, recently played, more from the
 * collection, most frequent. The composables below draw a hero card, a two-column genre grid,
 * horizontal album rows and section headers.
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Genre
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.ui.component.AlbumCard
import com.lannevex.app.viewmodel.HomeUiState
import com.lannevex.app.viewmodel.HomeViewModel

/**
 * Every entry ends with a comma because the username is appended after a space, so "Turn it up,"
 * with a username becomes "Turn it up, " followed by that name.
 */
private val greetingsWithName = listOf(
    "Ready for some beats,", "What's on the playlist,", "Good vibes only,",
    "Let the music play,", "Your soundtrack awaits,", "Turn it up,",
    "Time to tune in,", "Hit play and chill,", "Music is the answer,", "Welcome back,"
)
/**
 * Used only when the username is blank, so these entries are complete lines with no trailing
 * comma.
 */
private val greetingsNoName = listOf(
    "Ready for some beats?", "What's on the playlist today?", "Good vibes only",
    "Let the music play", "Your soundtrack awaits", "Turn it up",
    "Time to tune in", "Hit play and chill", "Music is the answer",
    "What are we listening to?", "Time to escape into music", "Pick something great"
)

// Genre chip backgrounds, picked by the genre's position in the list
val genreColors = listOf(
    Color(0xFF1A1A3E), Color(0xFF1E2A1A), Color(0xFF2A1A1A),
    Color(0xFF1A2A2A), Color(0xFF2A1E1A), Color(0xFF1E1A2A),
    Color(0xFF2A2A1A), Color(0xFF1A2A1E), Color(0xFF201520),
    Color(0xFF152020), Color(0xFF201515), Color(0xFF151520),
)

/**
 * Callbacks default to no-ops or null, so a caller can omit notifications, settings, genre play
 * and the all-genres action; a null onPlayGenre or onAllGenres is passed on unchanged to
 * GenreGridItem.
 */
@Composable
fun HomeScreen(
    coverUrl: (Album) -> String?,
    onAlbumClick: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onGenreClick: (Genre) -> Unit,
    onPlayGenre: ((Genre) -> Unit)? = null,
    onAllGenres: (() -> Unit)? = null,
    onOpenNotifications: () -> Unit = {},
    onOpenServerSettings: () -> Unit = {},
    refreshKey: Int = 0
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // HomeViewModel and its loaded state survive recomposition and configuration changes.
    val vm: HomeViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val notifications by NotificationStore.items.collectAsStateWithLifecycle()
    // Recomputed on every recomposition from the collected list, so marking an item read in
    // NotificationStore updates the badge without extra wiring.
    val unreadCount = notifications.count { !it.read }
    // The effect restarts whenever refreshKey changes and calls load only for positive values, so
    // the default 0 starts no load from here, while a caller that bumps the key (1, 2, 3…)
    // triggers exactly one reload per change.
    LaunchedEffect(refreshKey) { if (refreshKey > 0) vm.load() }
    // Both greetings are picked once and remembered for as long as HomeScreen stays in
    // composition, so recomposition or the username arriving later switches between the two lists
    // without drawing a new random line.
    val greeting = remember { greetingsNoName.random() }
    val greetingWithName = remember { greetingsWithName.random() }
    // Items are added in builder order, so the header is always first and the early returns below
    // can cut the list after it.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {

        // ── Header ────────────────────────────────────────────────────────
        item {
            Row(modifier = Modifier.fillMaxWidth().statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A blank username, including one not yet loaded, selects the plain greeting;
                // otherwise the comma-ended greeting is joined with the name.
                LanneVexLogoHeader(subtitle = if (state.username.isNotBlank()) "$greetingWithName ${state.username}" else greeting)
                Spacer(Modifier.weight(1f))
                Box {
                    IconButton(onClick = onOpenNotifications) {
                        Icon(Icons.Default.Notifications, contentDescription = "Notifications",
                            tint = nsOnSurface2, modifier = Modifier.size(22.dp))
                    }
                    // The badge is drawn only for a positive count and sits inside the same Box as
                    // the bell so it can be aligned to the button's top-end corner.
                    if (unreadCount > 0) {
                        // A 14dp box with a 7dp corner radius is a full circle; the offset nudges
                        // it slightly outward and down from the corner.
                        Box(modifier = Modifier.align(Alignment.TopEnd).offset(x=2.dp, y=2.dp)
                            .size(14.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFFFF3B30)),
                            contentAlignment = Alignment.Center) {
                            // The label is capped at two characters: a count of 9 shows "9", while
                            // 12 shows "9+".
                            Text(if (unreadCount > 9) "9+" else unreadCount.toString(),
                                color = nsOnSurface, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Settings sits after the bell, so both buttons stay at the right edge behind the
                // weighted spacer.
                IconButton(onClick = onOpenServerSettings) {
                    Icon(Icons.Default.Settings, contentDescription = "Settings",
                        tint = nsOnSurface2, modifier = Modifier.size(22.dp))
                }
            }
        }

        // Loading is checked before the error, so if both are set only the spinner shows;
        // returning from the builder leaves the header as the only other item.
        if (state.isLoading) {
            item { LoadingIndicator() }
            return@LazyColumn
        }
        // Reached only when loading is false, and the early return hides every content section
        // while the error is shown.
        if (state.error != null) {
            item { HomeErrorState(vm, state) }
            return@LazyColumn
        }

        // ── Hero card ─────────────────────────────────────────────────────
        val hero = state.heroAlbum
        // The hero card is skipped entirely when no hero album is set, leaving genres as the first
        // section.
        if (hero != null) {
            item { HeroSection(hero, coverUrl, onPlayAlbum, onAlbumClick, state) }
        }

        // ── Genres ────────────────────────────────────────────────────────
        if (state.genres.isNotEmpty()) {
            item { GenresHeader() }
            // rememberUpdatedState wraps the current state in a State object that is refreshed on
            // each recomposition, so the GenreGridItem instance receives that wrapper instead of a
            // plain HomeUiState snapshot; with(...) lets Content be called as a member in that
            // instance's scope.
            item { with(GenreGridItem(onGenreClick, onPlayGenre, onAllGenres, rememberUpdatedState(state))) { Content() } }
        }

        // ── Recently Added ────────────────────────────────────────────────
        if (state.recentAlbums.isNotEmpty()) {
            item { RecentHeader() }
            // Same pattern as the genre section; the wrapper is created inside the item lambda
            // because rememberUpdatedState must be called from a composable context.
            item { with(RecentAlbumsRow(coverUrl, onAlbumClick, rememberUpdatedState(state))) { Content() } }
        }

        // ── Recently Played ─────────────────────────────────────────────
        if (state.recentlyPlayedAlbums.isNotEmpty()) {
            item { RecentlyPlayedHeader() }
            // Each album section is guarded by its own list check, so an empty list drops both its
            // header and its row.
            item { with(RecentlyPlayedAlbumsRow(coverUrl, onAlbumClick, rememberUpdatedState(state))) { Content() } }
        }

        // ── More From Your Collection ──────────────────────────────────────
        if (state.randomAlbums.isNotEmpty()) {
            item { RandomHeader() }
            // The header and the row are separate lazy items, so each is composed and recycled
            // independently while scrolling.
            item { with(RandomAlbumsRow(coverUrl, onAlbumClick, rememberUpdatedState(state))) { Content() } }
        }

        // ── Your Most Frequent ──────────────────────────────────────────────
        if (state.frequentAlbums.isNotEmpty()) {
            item { FrequentHeader() }
            // Last section; the LazyColumn's 24dp bottom padding follows it.
            item { with(FrequentAlbumsRow(coverUrl, onAlbumClick, rememberUpdatedState(state))) { Content() } }
        }

    }
}

// ── Hero Card ─────────────────────────────────────────────────────────────────

@Composable
private fun HeroCard(album: Album, label: String, coverUrl: String?, onPlay: () -> Unit, onClick: () -> Unit) {
    // Stacks three layers in draw order: a blurred, cropped cover filling the card, a gradient
    // overlay, then the sharp cover with text and play button on top.
    Box(
        modifier = Modifier.fillMaxWidth().height(170.dp)
            .padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The same URL feeds the background and the foreground cover; a null URL gives an empty
        // background and leaves the nsSurface2 fill showing behind the foreground image.
        AsyncImage(model = coverUrl, contentDescription = null,
            modifier = Modifier.fillMaxSize().blur(16.dp), contentScale = ContentScale.Crop)
        // The overlay sits between the blurred image and the text so the label, title and artist
        // stay readable over any cover.
        Box(modifier = Modifier.fillMaxSize().background(
            Brush.horizontalGradient(listOf(Color(0xE107070F), Color(0x4D07070F)))))
        Row(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The background colour shows while the image loads or when it fails, so the 100dp
            // square never appears empty.
            AsyncImage(model = coverUrl, contentDescription = album.name,
                modifier = Modifier.size(100.dp).clip(RoundedCornerShape(9.dp)).background(nsSurface2),
                contentScale = ContentScale.Crop)
            Spacer(Modifier.width(16.dp))
            // The inner Row takes the remaining width via weight, and its text Column takes the
            // rest again, so long titles ellipsize before they can push out the play button.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(label, color = nsAccent, fontSize = 10.sp,
                        fontWeight = FontWeight.Bold, fontFamily = outfit, letterSpacing = 1.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(album.name, color = nsOnSurface, fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = outfit, letterSpacing = (-0.3).sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // isNullOrBlank smart-casts nothing on a property read, so the following !! is
                    // safe only because this check proves the artist is non-null and non-blank.
                    if (!album.artist.isNullOrBlank()) {
                        Text(album.artist!!, color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                // The play button below has its own clickable inside the card's clickable area, so
                // a tap on it runs onPlay and not the card's onClick.
                Spacer(Modifier.width(12.dp))
                // Play button
                Box(modifier = Modifier.size(42.dp).clip(RoundedCornerShape(21.dp))
                    .background(nsAccent).clickable(onClick = onPlay),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Play",
                        modifier = Modifier.size(22.dp), tint = nsBackground)
                }
            }
        }
    }
}

// ── Genre Cards ───────────────────────────────────────────────────────────────

@Composable
fun GenreGrid(
    genres: List<Genre>,
    onGenreClick: (Genre) -> Unit,
    onGenrePlay: ((Genre) -> Unit)?
) {
    // Rows are spaced 8dp apart vertically, matching the 8dp gap between the two chips in each
    // row.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // chunked(2) splits the list into pairs, so five genres give rows of 2, 2 and 1.
        genres.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The colour comes from indexOf, which returns the first match, so equal genres
                // share a colour, and positions wrap: index 12 takes genreColors[0] again.
                row.forEach { genre ->
                    val bgColor = genreColors[genres.indexOf(genre) % genreColors.size]
                    // onPlay is null when onGenrePlay is null, which makes the chip hide its play
                    // button; otherwise it is a lambda binding this genre.
                    GenreChip(
                        genre = genre, bgColor = bgColor,
                        onClick = { onGenreClick(genre) },
                        onPlay = onGenrePlay?.let { play -> { play(genre) } },
                        modifier = Modifier.weight(1f)
                    )
                }
                // A lone chip in the last row is followed by an equally weighted spacer, keeping
                // it at half width instead of stretching across.
                if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The caller supplies the width through modifier, and GenreGrid always passes a weight so chips in
 * a row share space equally.
 */
@Composable
fun GenreChip(
    genre: Genre,
    bgColor: Color,
    onClick: () -> Unit,
    onPlay: (() -> Unit)?,
    modifier: Modifier
) {
    // The caller's modifier comes first, so its weight or size applies before the fixed 52dp
    // height and the clip, background and click area.
    Row(
        modifier = modifier.height(52.dp)
            .clip(RoundedCornerShape(10.dp)).background(bgColor)
            .clickable(onClick = onClick)
            // Leave room for the play button on the right without overlapping text
            .padding(start = 14.dp, end = if (onPlay != null) 8.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left accent bar
        Box(
            modifier = Modifier.width(4.dp).height(24.dp)
                .clip(RoundedCornerShape(2.dp)).background(nsAccent)
        )
        // The 10dp gap separates the accent bar from the label.
        Spacer(Modifier.width(10.dp))
        // Weighted text fills the space between the bar and the optional play button and
        // ellipsizes on one line when a genre name is too long.
        Text(
            genre.value, color = nsOnSurface, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = outfit,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.weight(1f)
        )
        // As in the hero card, this nested clickable catches taps on the play circle, so they call
        // onPlay and do not open the genre.
        if (onPlay != null) {
            Box(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(16.dp))
                    .background(nsAccent.copy(alpha = 0.18f))
                    .clickable(onClick = onPlay),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play",
                    modifier = Modifier.size(18.dp), tint = nsAccent)
            }
        }
    }
}

// ── Album row ─────────────────────────────────────────────────────────────────

@Composable
internal fun AlbumRow(albums: List<Album>, coverUrl: (Album) -> String?, onAlbumClick: (Album) -> Unit) {
    // The 16dp content padding lets the first and last cards align with the section headers while
    // still scrolling to the screen edges.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Album ids are used as item keys, so they must be unique within the list, since LazyRow
        // rejects duplicate keys; keys also keep card state tied to albums when the list changes.
        items(albums, key = { it.id }) { album ->
            AlbumCard(album = album, coverUrl = coverUrl(album), onClick = { onAlbumClick(album) })
        }
    }
}

// ── Section header ────────────────────────────────────────────────────────────

@Composable
private fun SectionHeader(title: String) {
    // Titles are uppercased here, so the header helpers below pass normal-case text.
    Text(
        title.uppercase(), color = nsOnSurface2, fontSize = 10.sp,
        fontWeight = FontWeight.Bold, fontFamily = outfit, letterSpacing = 1.5.sp,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 12.dp)
    )
}

// ── Header, states and section helpers ──────────────────────────────────────

/** App name with the greeting line below it. */
@Composable
private fun LanneVexLogoHeader(subtitle: String) {
    // The subtitle is limited to one line with an ellipsis, so a long greeting plus username
    // cannot push the header taller.
    Column {
        Text("LanneVex", color = nsAccent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = outfit)
        Text(subtitle, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Gives the list builder a local name for the loading item.
 */
@Composable
private fun LoadingIndicator() = LvLoading()

/** Shows the load error with a retry that runs [HomeViewModel.load] again. */
@Composable
private fun HomeErrorState(vm: HomeViewModel, state: HomeUiState) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // This composable is only called after state.error was checked non-null, so the elvis
        // fallback only satisfies the nullable type.
        Text(state.error ?: "", color = nsError, fontSize = 14.sp, fontFamily = outfit)
        // Retry calls load again; the list leaves this branch only when the new state clears the
        // error or sets loading.
        TextButton(onClick = { vm.load() }) { Text("Erneut versuchen", color = nsAccent) }
    }
}

@Composable
private fun HeroSection(hero: Album, coverUrl: (Album) -> String?, onAlbumPlay: (Album) -> Unit,
                        onAlbumClick: (Album) -> Unit, state: HomeUiState) {
    // The label text comes from state.heroLabel, and cover URL resolution is done here once so
    // HeroCard receives a plain String.
    HeroCard(hero, state.heroLabel, coverUrl(hero), onPlay = { onAlbumPlay(hero) }, onClick = { onAlbumClick(hero) })
    // The 24dp spacer is part of the hero item, so the gap disappears together with the card when
    // there is no hero album.
    Spacer(Modifier.height(24.dp))
}

/**
 * Each header fixes one section title and leaves styling and uppercasing to SectionHeader.
 */
@Composable private fun GenresHeader() = SectionHeader("Genres")
@Composable private fun RecentHeader() = SectionHeader("Zuletzt hinzugefügt")
@Composable private fun RecentlyPlayedHeader() = SectionHeader("Zuletzt gespielt")
@Composable private fun RandomHeader() = SectionHeader("Mehr aus deiner Sammlung")
@Composable private fun FrequentHeader() = SectionHeader("Am häufigsten gehört")
