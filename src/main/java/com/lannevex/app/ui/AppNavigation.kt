/*
 * Builds the app's root screen: a Scaffold with the mini player and bottom navigation bar, the nav
 * host, and full-screen players, sheets and dialogs stacked on top in one Box. Repository flows,
 * player state and settings are collected here and passed down as values and callbacks, so screens
 * change shared UI only through these lambdas. Each overlay is shown while its remembered state
 * variable is set, and clearing the variable hides it. Each open overlay registers its own back
 * callback and removes it on dispose. The ABS client, update check, deep links and ABS chapter
 * mode are all driven from settings and flows collected here.
 */
package com.lannevex.app.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lannevex.app.getApp
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.AppNotification
import com.lannevex.app.data.AppUpdater
import com.lannevex.app.data.DeepLinkState
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.StarState
import com.lannevex.app.ui.component.MiniPlayer
import com.lannevex.app.ui.component.NotificationSheet
import com.lannevex.app.ui.component.PlaylistPickerSheet
import com.lannevex.app.ui.component.SongContextSheet
import com.lannevex.app.ui.component.SongInfoSheet
import com.lannevex.app.ui.screen.AbsNowPlayingScreen
import com.lannevex.app.ui.theme.NsBackground
import kotlinx.coroutines.launch

/* Navigation-Shell: verbindet NavHost + globale Sheets + den ganzseitigen
 * „Jetzt läuft“-Screen. Nimmt alles aus [com.lannevex.app.LanneVexApp]. */

private val NavBg = Color(0xF7080814)

@Composable
fun AppNavigation() {
    val context = LocalContext.current
    val app = getApp(context)
    val repo = app.repository
    val player = app.playerController
    val scope = rememberCoroutineScope()

    // Sobald Zugangsdaten da sind: Cover-Helfer konfigurieren.
    LaunchedEffect(Unit) {
        // Null credentials are ignored, so CoverArt keeps its last configuration until a non-null
        // value arrives.
        repo.credentialsFlow().collect { c ->
            if (c != null) CoverArt.configure(c.serverUrl, c.username, c.password)
        }
    }
    // Mirrors the stored offline-mode setting into OfflineState on every settings emission, for as
    // long as this composable stays in the composition.
    LaunchedEffect(Unit) { repo.appSettingsFlow().collect { com.lannevex.app.OfflineState.setManualOffline(it.offlineMode) } }

    val playerState by player.state.collectAsStateWithLifecycle()
    // A default AppSettings stands in until the first emission, so values such as backendUrl and
    // absUrl read as defaults on the first frames.
    val appSettings by repo.appSettingsFlow().collectAsStateWithLifecycle(PrefsStore.AppSettings())
    val lastPlayedSong by repo.lastPlayedSongFlow().collectAsStateWithLifecycle(null)
    // App-Update-Zustand
    val updateInfo by AppUpdater.available.collectAsStateWithLifecycle()
    // While a download is in progress this disables the install button, so repeated taps cannot
    // start a second install.
    val updating by AppUpdater.downloading.collectAsStateWithLifecycle()
    val updateScope = rememberCoroutineScope()
    // Runs once at first composition and again whenever backendUrl changes; the dialog below
    // appears only while AppUpdater.available holds a non-null value.
    LaunchedEffect(appSettings.backendUrl) { AppUpdater.check(appSettings.backendUrl) }
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { AppUpdater.dismiss() },
            confirmButton = { TextButton(onClick = { updateScope.launch { AppUpdater.install(context, appSettings) } }, enabled = !updating) { Text(if (updating) "Wird geladen…" else "Installieren") } },
            dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("Später") } },
            title = { Text("Update verfügbar") },
            text = { Text("LanneVex ${info.version ?: ""} ist verfügbar. Jetzt laden und installieren? Deine Downloads und Einstellungen bleiben erhalten.") },
        )
    }
    // Preview and main playback share the mini player; when the main player starts playing, any
    // running preview is stopped so the two do not play at once.
    val previewState by app.previewController.state.collectAsStateWithLifecycle()
    LaunchedEffect(playerState.isPlaying) { if (playerState.isPlaying) app.previewController.stop() }

    // Audiobookshelf — Client bauen wenn Einstellungen gesetzt
    val absConfigured = appSettings.absUrl.isNotBlank() && appSettings.absApiKey.isNotBlank()
    // The client is rebuilt only when one of the three keyed settings changes; trailing slashes
    // are stripped, so "x/" and "x" give the same base. absConfigured is not a key, but it depends
    // only on two of the keys.
    val absClient = remember(appSettings.absUrl, appSettings.absApiKey, appSettings.backendUrl) {
        if (absConfigured)
            AbsClient(appSettings.absUrl.trimEnd('/'), appSettings.absApiKey, appSettings.backendUrl.trimEnd('/'))
        else null
    }
    val absPlayerController = getApp(context).absPlayerController
    val absState by absPlayerController.state.collectAsStateWithLifecycle()
    // AbsPlayerController schließen, wenn AppNavigation die Komposition verlässt; nicht beim
    // Neuaufbau der Activity (Drehen usw.), sonst endet die app-weite Hörbuch-Sitzung.
    val activity = context as? Activity
    // A disposed PlayerCloseEffect ends the controller. During a configuration change the Activity
    // is rebuilt but the controller lives on the app, so disposing here would end an ABS session
    // that should survive a rotation.
    DisposableEffect(Unit) {
        val schliessen = PlayerCloseEffect(absPlayerController)
        onDispose { if (activity?.isChangingConfigurations != true) schliessen.dispose() }
    }
    // Pushes the chapter-track setting into the controller at startup and again each time the user
    // changes it.
    LaunchedEffect(appSettings.absChapterTrackMode) {
        absPlayerController.setChapterTrackMode(appSettings.absChapterTrackMode)
    }

    val navController = rememberNavController()

    // Deep-Link: übergebene Playlist laden + starten; ein geteilter Song (?song=) wird gespielt.
    LaunchedEffect(Unit) {
        // A song parameter wins over a playlist: return@collect ends handling of this URI, so a
        // link that carries both plays only the song. A URI without either parameter, or a null
        // one, is ignored. Errors from repository or player calls are swallowed by runCatching, so
        // a bad link does nothing.
        DeepLinkState.pending.collect { uri ->
            uri?.getQueryParameter("song")?.let { songId ->
                runCatching { player.playSongs(listOf(repo.getSong(songId)), 0) }
                return@collect
            }
            val id = uri?.getQueryParameter("playlistId") ?: return@collect
            runCatching {
                val pl = repo.getPlaylist(id)
                // A playlist with entries plays from its first track under the queue source
                // "playlist:<id>". An empty playlist is instead played as a radio station; a
                // missing radioUrl becomes an empty string and coverId may stay null.
                if (pl.entry.isNotEmpty()) {
                    player.playSongs(pl.entry, 0, "playlist:${pl.id}")
                } else {
                    player.playRadioStation(
                        RadioStation(
                            pl.id,
                            pl.name,
                            uri.getQueryParameter("radioUrl").orEmpty(),
                            uri.getQueryParameter("coverId"),
                        ),
                    )
                }
            }
        }
    }
    // ganzseitiger „Jetzt läuft“-Screen
    var showNowPlaying by remember { mutableStateOf(false) }
    // Each nullable song below drives one sheet or dialog: non-null shows it for that song, null
    // hides it. The context menu clears its own song before it opens the picker, info sheet or
    // delete dialog, so only one is shown at a time.
    var contextMenuSong by remember { mutableStateOf<Song?>(null) }
    var playlistPickerSong by remember { mutableStateOf<Song?>(null) }
    var infoSheetSong by remember { mutableStateOf<Song?>(null) }
    var songToDelete by remember { mutableStateOf<Song?>(null) }
    var showNotifications by remember { mutableStateOf(false) }
    var selectedAbsItem by remember { mutableStateOf<AbsLibraryItem?>(null) }
    var showAbsPlayer by remember { mutableStateOf(false) }
    // Zurück-Aktion eines bildschirminternen Overlays, vom aktuellen Screen gesetzt.
    var exploreOverlayBack by remember { mutableStateOf<(() -> Unit)?>(null) }

    // May be null outside an owner; every back-callback effect then registers nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current
        ?.onBackPressedDispatcher
    val currentBackEntry by navController.currentBackStackEntryAsState()

    // The counter is a key on the back-callback effects, so each resume forces them to
    // re-register.
    var resumeTick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }

    // Die Zurück-Callbacks werden bei Zielwechsel und nach jedem Resume neu
    // registriert, damit sie als zuletzt hinzugefügte Callbacks zuerst greifen.
    DisposableEffect(showNowPlaying, backDispatcher, currentBackEntry, resumeTick) {
        // The returned disposal result is what removes the callback when a key changes or the
        // overlay closes; NoOpDisposable covers the closed state.
        if (showNowPlaying && backDispatcher != null) {
            val cb = NowPlayingBackCallback { showNowPlaying = false }
            backDispatcher.addCallback(cb)
            NowPlayingBackRemovalEffect(cb)
        } else {
            NoOpDisposable()
        }
    }
    // Same pattern for the ABS player overlay. Its callback was added after the now-playing one,
    // so it is called first when both are open.
    DisposableEffect(showAbsPlayer, backDispatcher, currentBackEntry, resumeTick) {
        if (showAbsPlayer && backDispatcher != null) {
            val cb = AbsPlayerBackCallback { showAbsPlayer = false }
            backDispatcher.addCallback(cb)
            AbsPlayerBackRemovalEffect(cb)
        } else {
            NoOpDisposable()
        }
    }
    // Back on an open ABS book detail clears the selection instead of leaving the current
    // destination.
    DisposableEffect(selectedAbsItem, backDispatcher, currentBackEntry, resumeTick) {
        if (selectedAbsItem != null && backDispatcher != null) {
            val cb = AbsBookDetailBackCallback { selectedAbsItem = null }
            backDispatcher.addCallback(cb)
            AbsBookDetailBackRemovalEffect(cb)
        } else {
            NoOpDisposable()
        }
    }

    // Bumped when Home is tapped again and after a successful delete; AppNavHost gets it as a
    // refresh signal.
    var homeRefreshKey by remember { mutableIntStateOf(0) }

    // Delegates to the two-argument coverUrl with this repository; the single-argument form is
    // what child components take as a lambda.
    fun coverUrl(coverId: String): String = coverUrl(repo, coverId)

    // Asks for size 1000 for the large now-playing artwork; a null URL becomes an empty string.
    fun heroCoverUrl(coverId: String): String = repo.coverArtUrl(coverId, 1000).orEmpty()

    fun starToggle(songId: String, currentlyStarred: Boolean) {
        StarState.toggle(repo, scope, songId, currentlyStarred)
    }

    fun showContextMenu(song: Song) {
        contextMenuSong = song
    }

    val currentRoute = currentBackEntry?.destination?.route
    // The bottom bar is shown only on routes that match a TopLevel entry; a null route, before the
    // graph has a destination, counts as not top level.
    val isTopLevel = TopLevel.entries.any { it.route == currentRoute }

    // The current screen sets or clears this action through onExploreOverlayBack. Copying it into
    // a local value keeps the callback bound to the action that was present when it was
    // registered.
    DisposableEffect(exploreOverlayBack, backDispatcher, currentBackEntry, resumeTick) {
        val action = exploreOverlayBack
        if (action != null && backDispatcher != null) {
            val cb = ExploreOverlayBackCallback { action() }
            backDispatcher.addCallback(cb)
            ExploreOverlayBackRemovalEffect(cb)
        } else {
            NoOpDisposable()
        }
    }

    // An Unspecified center places the glow at the middle of the drawn area, with a 900-pixel
    // radius fading to a transparent color.
    val bgGlow = Brush.radialGradient(
        listOf(Color(0x0AE8A020), Color(0x00000000)),
        center = Offset.Unspecified,
        radius = 900f,
    )

    // Einstellungen stehen nicht in der unteren Leiste; ABS nur, wenn konfiguriert.
    val navItems = remember(absConfigured) {
        // Drops ABS unless both its URL and key are set, and always drops SETTINGS. With ABS not
        // configured, both entries are removed and the rest keep their enum order.
        TopLevel.entries
            .filter { it != TopLevel.ABS || absConfigured }
            .filter { it != TopLevel.SETTINGS }
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier.background(NsBackground).background(bgGlow),
            bottomBar = {
                Column {
                    // Sits above the navigation bar on every route, including routes where the bar
                    // is hidden.
                    MiniPlayer(
                        playerState = playerState,
                        previewState = previewState,
                        absState = absState,
                        lastPlayedSong = lastPlayedSong,
                        coverUrl = { coverUrl(it) },
                        onOpen = { showNowPlaying = true },
                        onOpenAbs = { showAbsPlayer = true },
                        onTogglePlay = { player.togglePlay() },
                        onToggleAbs = { absPlayerController.togglePlay() },
                        onStopPreview = { app.previewController.stop() },
                        onToggleStar = { id, starred -> starToggle(id, starred) },
                        onSkipPrev = { player.skipPrev() },
                        onSkipNext = { player.skipNext() },
                        onPlayLast = {
                            lastPlayedSong?.let { last ->
                                scope.launch { runCatching { player.playSongs(listOf(repo.getSong(last.id)), 0) } }
                            }
                        },
                    )
                    if (isTopLevel) {
                        NavigationBar(containerColor = NavBg) {
                            navItems.forEach { item ->
                                NavigationBarItem(
                                    selected = currentRoute == item.route,
                                    onClick = {
                                        if (currentRoute == item.route) {
                                            // Erneutes Tippen auf Home lädt die Startseite neu.
                                            if (topLevelIndex(item.route) == 0) homeRefreshKey++
                                        } else {
                                            // Pops back to the start destination and saves that
                                            // state, and restores any saved state for the tab.
                                            // Each tab keeps its own back stack, and repeated taps
                                            // do not stack copies of a destination.
                                            navController.navigate(item.route) {
                                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                launchSingleTop = true
                                                restoreState = true
                                            }
                                        }
                                    },
                                    icon = { Icon(item.icon, contentDescription = item.label) },
                                    label = { Text(item.label) },
                                )
                            }
                        }
                    }
                }
            },
            containerColor = NsBackground,
        ) { padding ->
            AppNavHost(
                navController = navController,
                padding = padding,
                player = player,
                playerState = playerState,
                absClient = absClient,
                absPlayerController = absPlayerController,
                selectedAbsItem = selectedAbsItem,
                onSelectAbsItem = { selectedAbsItem = it },
                onOpenAbsPlayer = { showAbsPlayer = true },
                homeRefreshKey = homeRefreshKey,
                coverUrl = { coverUrl(it) },
                onToggleStar = { id, starred -> starToggle(id, starred) },
                onSongMenu = { showContextMenu(it) },
                onOpenNotifications = { showNotifications = true },
                onExploreOverlayBack = { exploreOverlayBack = it },
            )
        }

        // Declared after the Scaffold inside the Box, so it draws over the nav host and bottom
        // bar. It slides from its full height and fades in over 220 ms, and leaves over 180 ms.
        AnimatedVisibility(
            visible = showNowPlaying,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(tween(220)),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(tween(180)),
        ) {
            // Opening an album first closes this overlay, so the album route appears underneath
            // without the player covering it.
            NowPlayingScreen(
                player = player,
                playerState = playerState,
                coverUrl = { heroCoverUrl(it) },
                onClose = { showNowPlaying = false },
                onToggleStar = { id, starred -> starToggle(id, starred) },
                onSongMenu = { showContextMenu(it) },
                onOpenAlbum = { albumId ->
                    showNowPlaying = false
                    navController.navigate("album/$albumId")
                },
            )
        }

        AnimatedVisibility(
            visible = showAbsPlayer,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(tween(220)),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(tween(180)),
        ) {
            // With no ABS client, the overlay can be marked visible but shows nothing.
            absClient?.let { client ->
                AbsNowPlayingScreen(absPlayerController, client, { showAbsPlayer = false })
            }
        }

        // Later children of the Box draw above earlier ones, so sheets and dialogs appear over
        // both full-screen players.
        contextMenuSong?.let { song ->
            val starred = StarState.isStarred(song)
            val albumId = song.albumId
            // Songs without an album id pass null, and the sheet gets no go-to-album action.
            val openAlbum: (() -> Unit)? = albumId?.let { { navController.navigate("album/$albumId") } }
            // Delete is offered only when a backend URL is set, because the delete request goes to
            // that URL. It opens a confirmation dialog rather than deleting at once.
            val delete: (() -> Unit)? = if (appSettings.backendUrl.isNotBlank()) {
                {
                    songToDelete = song
                    contextMenuSong = null
                }
            } else null
            SongContextSheet(
                song,
                starred,
                /* onDismiss */ { contextMenuSong = null },
                /* onPlay */ { player.playSongs(listOf(song), 0) },
                /* onInsertNext */ { player.insertNext(song) },
                /* onAddToQueue */ { player.addToQueueEnd(song) },
                /* onStarToggle */ { starToggle(song.id, StarState.isStarred(song)) },
                /* onAddToPlaylist */ {
                    playlistPickerSong = song
                    contextMenuSong = null
                },
                /* onGoToAlbum */ openAlbum,
                /* onShowInfo */ {
                    infoSheetSong = song
                    contextMenuSong = null
                },
                /* onDownload */ {
                    // The download runs in the composable's scope while the toast shows right
                    // away, so the toast confirms only that the download started.
                    scope.launch { app.downloadManager.download(song) }
                    Toast.makeText(context, "Download gestartet: ${song.title}", Toast.LENGTH_SHORT).show()
                    contextMenuSong = null
                },
                /* onDelete */ delete,
                /* onShare */ {
                    val link = "https://lannevex-share.example/?song=" + song.id
                    // Null fields are skipped: a title "A" with a null artist gives "A" without a
                    // separator. The same text is used as the subject and as the first line of the
                    // shared body, with the link on the next line.
                    val text = listOfNotNull(song.title, song.artist).joinToString(" – ")
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, text)
                        putExtra(Intent.EXTRA_TEXT, "$text\n$link")
                    }
                    // The chooser lets the user pick any app that accepts plain text; the sheet
                    // stays open afterwards.
                    context.startActivity(Intent.createChooser(intent, "Song teilen"))
                },
            )
        }

        // Confirming clears the dialog state first, so the dialog closes while the deletion runs
        // in the background.
        songToDelete?.let { song ->
            AlertDialog(
                onDismissRequest = { songToDelete = null },
                confirmButton = {
                    TextButton(onClick = {
                        songToDelete = null
                        scope.launch {
                            runCatching { repo.deleteSong(appSettings.backendUrl, song.id) }
                                .onSuccess {
                                    // Bumping the refresh key makes the home content reload
                                    // without the deleted song.
                                    homeRefreshKey++
                                    Toast.makeText(context, "Gelöscht: ${song.title}", Toast.LENGTH_SHORT).show()
                                }
                                .onFailure {
                                    Toast.makeText(context, "Löschen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                                }
                        }
                    }) { Text("Löschen") }
                },
                dismissButton = {
                    TextButton(onClick = { songToDelete = null }) { Text("Abbrechen") }
                },
                title = { Text("Song löschen?") },
                text = {
                    Text("\"${song.title}\" wird unwiderruflich von der Festplatte gelöscht. Leere Album- und Künstlerordner werden ebenfalls entfernt.")
                },
            )
        }

        // Playlists are loaded on demand through the lambda. Picking one or creating a new one
        // closes the sheet before the network call, and only a toast reports the result.
        playlistPickerSong?.let { song ->
            PlaylistPickerSheet(
                song,
                /* loadPlaylists */ { repo.getPlaylists() },
                /* coverUrl */ { id: String -> coverUrl(id) },
                /* onPick */ { pl: Playlist ->
                    playlistPickerSong = null
                    scope.launch {
                        runCatching { repo.addToPlaylist(pl.id, listOf(song.id)) }
                            .onSuccess {
                                Toast.makeText(context, "Zu „${pl.name}“ hinzugefügt", Toast.LENGTH_SHORT).show()
                            }
                            .onFailure {
                                Toast.makeText(context, "Hinzufügen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                            }
                    }
                },
                /* onCreate */ { name: String ->
                    playlistPickerSong = null
                    scope.launch {
                        runCatching { repo.createPlaylist(name, listOf(song.id)) }
                            .onSuccess {
                                Toast.makeText(context, "Playlist „$name“ erstellt", Toast.LENGTH_SHORT).show()
                            }
                            .onFailure {
                                Toast.makeText(context, "Erstellen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                            }
                    }
                },
                /* onDismiss */ { playlistPickerSong = null },
            )
        }

        infoSheetSong?.let { song ->
            SongInfoSheet(song, { infoSheetSong = null })
        }

        if (showNotifications) {
            NotificationSheet(
                { showNotifications = false },
                { n: AppNotification ->
                    showNotifications = false
                    scope.launch {
                        // A failure to mark the notification as read is ignored, and navigation or
                        // the toast still happens.
                        runCatching { repo.markNotificationRead(n.id) }
                        // A notification navigates when it carries a playlist id or a non-blank
                        // album; otherwise its title is shown as a toast.
                        if (n.playlistId != null || n.navAlbum.isNotBlank()) {
                            notificationNavigationCoroutine(n, navController, repo, context)
                        } else {
                            Toast.makeText(context, n.title, Toast.LENGTH_SHORT).show()
                        }
                    }
                },
            )
        }
    }
}
