package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.StarState
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.AlbumCard
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ArtistViewModel

/** Artist page: picture, follow and shuffle, the library albums and the top songs (ArtistViewModel). */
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
    // shuffleAll collects the songs in the ViewModel; the screen hands them to the player once.
    LaunchedEffect(ui.pendingShufflePlay) {
        ui.pendingShufflePlay?.let { songs -> playSongs(songs, -1); vm.consumeShufflePlay() }
    }
    val artist = ui.artist
    Column(Modifier.fillMaxSize()) {
        LvTopBar(artist?.name ?: "Künstler", onBack)
        when {
            ui.isLoading -> LvLoading()
            artist == null -> LvMessage(ui.error ?: "Künstler nicht gefunden")
            else -> LazyColumn(state = vm.pageListState, contentPadding = PaddingValues(bottom = 96.dp)) {
                item {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        AsyncImage(model = ui.pinnedImage ?: artist.coverArt?.let(coverUrlOf), contentDescription = artist.name,
                            contentScale = ContentScale.Crop, modifier = Modifier.size(150.dp).clip(CircleShape).background(nsSurface2))
                        Spacer(Modifier.height(10.dp))
                        Text(artist.name, color = nsOnSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
                        Text("${artist.album.size} Alben", color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit)
                    }
                }
                item {
                    val gefolgt = overrides[artist.id] ?: (artist.starred != null)
                    LvActions {
                        if (ui.topSongs.isNotEmpty()) {
                            LvActionButton("Top-Titel abspielen", Icons.Default.PlayArrow, primary = true) { playSongs(ui.topSongs, 0) }
                        }
                        LvActionButton(if (ui.isShuffling) "Lädt …" else "Zufällig", Icons.Default.Shuffle,
                            enabled = !ui.isShuffling) { vm.shuffleAll() }
                        LvActionButton(if (gefolgt) "Gefolgt" else "Folgen",
                            if (gefolgt) Icons.Default.Favorite else Icons.Default.FavoriteBorder) {
                            vm.folgenUmschalten(artist.id, gefolgt)
                        }
                    }
                }
                if (artist.album.isNotEmpty()) {
                    item { ArtistSection("Alben") }
                    item {
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(artist.album, key = { it.id }) { album ->
                                AlbumCard(album = album, coverUrl = album.coverArt?.let(coverUrlOf), onClick = { onAlbumClick(album) })
                            }
                        }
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
            }
        }
    }
}

@Composable
private fun ArtistSection(title: String) {
    Text(title, color = nsOnSurface2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp))
}
