/*
 * Media3 library service that plays through one ExoPlayer and serves connected controllers a
 * browse tree of recent albums, favorites and playlists. Browse, item and queue requests return a
 * SettableFuture at once and complete it from a coroutine on the service's main-thread scope,
 * which calls MusicRepository for server data. Chosen items are expanded into streamable
 * MediaItems: songctx ids become the song's whole parent context, playall and shuffle ids a
 * folder's songs, and album and playlist ids their tracks. While an Audiobookshelf item is active
 * (an abs: media id or an item in absPlayerController), the notification, the command set and
 * custom commands switch to chapter and 30-second controls.
 */
package com.lannevex.app.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.lannevex.app.LanneVexApp
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.ui.MainActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// ─── Song → MediaItem ────────────────────────────────────────────────────────

fun Song.toMediaItem(repo: MusicRepository): MediaItem {
    // Stays null when the song has no coverArt or the repository returns no URL; this request
    // passes 512, where album and playlist containers pass 300.
    val artUri = coverArt?.let { repo.coverArtUrl(it, 512)?.let(Uri::parse) }
    // A null stream URI leaves the built item without localConfiguration, which expandForPlayback
    // treats as needing reattachUri.
    val streamUri = repo.streamUrl(id)?.let(Uri::parse)
    // The media id is the plain song id, the value that reattachUri and the songctx start lookup
    // compare against.
    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(streamUri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(artUri)
                .setTrackNumber(track)
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build(),
        )
        .build()
}

/** Erstellt einen browsierbaren Container-MediaItem für ein Album */
fun Album.toMediaItem(repo: MusicRepository): MediaItem {
    val artUri = coverArt?.let { repo.coverArtUrl(it, 300)?.let(Uri::parse) }
    // getItem, buildChildren and expandForPlayback route on the album: prefix; the item is
    // browsable and playable, so selecting it queues the whole album.
    return MediaItem.Builder()
        .setMediaId("album:$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(name)
                .setArtist(artist)
                .setArtworkUri(artUri)
                .setIsPlayable(true)
                .setIsBrowsable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_ALBUM)
                .build(),
        )
        .build()
}

/** Erstellt einen browsierbaren Container-MediaItem für eine Playlist */
fun Playlist.toMediaItem(repo: MusicRepository): MediaItem {
    val artUri = coverArt?.let { repo.coverArtUrl(it, 300)?.let(Uri::parse) }
    // Unlike albums, playlist containers are marked not playable, so controllers browse into them;
    // a playlist: id sent for playback is still expanded.
    return MediaItem.Builder()
        .setMediaId("playlist:$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(name)
                .setArtworkUri(artUri)
                .setIsPlayable(false)
                .setIsBrowsable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                .build(),
        )
        .build()
}

class MusicService : MediaLibraryService() {

    /**
     * Assigned in onCreate; reading any of these three before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var player : ExoPlayer
    private lateinit var session: MediaLibrarySession
    private lateinit var repo   : MusicRepository

    // Coroutine scope for async MediaBrowser callbacks
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        Log.e("MusicService", "Uncaught coroutine error", e)
    })

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // One repository per service instance, shared by the browse callbacks, the MediaItem
        // builders and the credentials collector below.
        repo = MusicRepository(applicationContext)

        // ── HTTP data source ──────────────────────────────────────────────────
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("LanneVex-Android/1.0")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)

        // DefaultDataSource reads local, content and asset URIs itself and hands http(s) to
        // httpFactory; playback and the artwork loader share this factory, so both use the user
        // agent and 15-second timeouts above.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

        // ── Bitmap loader for album art ───────────────────────────────────────
        val bitmapLoader = CacheBitmapLoader(
            DataSourceBitmapLoader(
                MoreExecutors.listeningDecorator(java.util.concurrent.Executors.newSingleThreadExecutor()),
                dataSourceFactory
            )
        )

        // Music content with media usage, passed with handleAudioFocus true, so ExoPlayer requests
        // audio focus and reacts to its loss itself.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Noisy-audio handling pauses playback when the output is unplugged, and WAKE_MODE_NETWORK
        // holds wake and Wi-Fi locks while playing, so streams keep running with the screen off.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // The session is built on this wrapper, so controllers and the notification see its
        // trimmed command set; stop and release below act on the inner player directly.
        val forwardingPlayer = AbsAwareForwardingPlayer(player)

        // Tapping the notification opens the app.
        val sessionActivityIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses an activity already on top of the task instead of stacking a
            // second one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; UPDATE_CURRENT
        // refreshes an existing one with request code 0.
        val sessionActivityPI = android.app.PendingIntent.getActivity(
            this, 0, sessionActivityIntent,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )

        // LibraryCallback answers connect, custom command, browse and queue requests for every
        // controller.
        session = MediaLibrarySession.Builder(this, forwardingPlayer, LibraryCallback())
            .setBitmapLoader(bitmapLoader)
            .setSessionActivity(sessionActivityPI)
            .build()

        // Runs until onDestroy cancels the scope; the collector stays on the main dispatcher.
        scope.launch {
            repo.credentialsFlow().collect { creds ->
                // Hands each emitted set of credentials to the repository, so stream and cover
                // URLs can be built. Each emission overwrites the repository's last credentials;
                // no filtering or deduplication happens here.
                repo.lastCredentials = creds
            }
        }
        // Track the current ABS chapter index
        scope.launch {
            (applicationContext as LanneVexApp)
                .absPlayerController.state
                .collect { absState ->
                    if (absState.item != null) {
                        // Only a non-negative index that differs from the stored one is recorded;
                        // states without an item leave the stored value as it is.
                        val newIdx = absState.chapterIdx
                        if (newIdx >= 0 && newIdx != lastAbsChapterIdx) {
                            lastAbsChapterIdx = newIdx
                        }
                    }
                }
        }

        // Notification buttons switch to the ABS set while an ABS item is active.
        setMediaNotificationProvider(AbsAwareDnmp())
    }

    /**
     * Set to -1 at construction, before onCreate's collector runs, so the first valid chapter
     * index always counts as a change.
     */
    private var lastAbsChapterIdx = -1


    /** Return the current Session for a connecting browser. */
    override fun onGetSession(info: MediaSession.ControllerInfo): MediaLibrarySession? = session

    /**
     * Runs when the user removes the app's task: the queue is saved first, then playback and the
     * service stop.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // runCatching keeps a failing save from blocking the stop; if the application is not a
        // LanneVexApp, nothing is saved.
        runCatching { (application as? LanneVexApp)?.playerController?.saveQueueNow() }
        player.stop(); stopSelf()
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no pending coroutine touches the session or player
        // after release; the session is released before the player it wraps.
        scope.cancel(); session.release(); player.release(); super.onDestroy()
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    companion object {
        /**
         * Fixed ids of the browse tree, which buildChildren and onGetItem answer directly.
         */
        const val ROOT_ID           = "ROOT"
        const val RECENT_ID         = "RECENT"
        const val FAVORITES_ID      = "FAVORITES"
        const val PLAYLISTS_ID      = "PLAYLISTS"
        /**
         * Prefixes placed in front of server ids; the songctx, playall and shuffle forms wrap a
         * whole parent id, as in playall:album:42.
         */
        const val ITEM_PREFIX_ALBUM = "album:"
        const val ITEM_PREFIX_PL    = "playlist:"
        const val SONG_CTX_PREFIX      = "songctx:"
        const val PLAY_ALL_PREFIX = "playall:"
        const val SHUFFLE_PREFIX = "shuffle:"

        // Audiobookshelf notification actions
        const val ACTION_ABS_SKIP_FWD = "lannevex.abs.SKIP_FORWARD"
        /**
         * These action strings must equal the literals in the SessionCommands built in
         * buildAbsButtons and onConnect, or onCustomCommand's when matches no branch.
         */
        const val ACTION_ABS_SKIP_BACK = "lannevex.abs.SKIP_BACK"
        const val ACTION_ABS_PREV_CH = "lannevex.abs.PREV_CHAPTER"
        const val ACTION_ABS_NEXT_CH = "lannevex.abs.NEXT_CHAPTER"
        const val ACTION_ABS_TOGGLE  = "lannevex.abs.TOGGLE_PLAY"
    }


    /**
     * Notification buttons while an Audiobookshelf item is active: chapter back,
     * 30s back, play/pause, 30s forward, chapter forward. The three middle buttons
     * carry a compact-view index so they appear in the collapsed notification.
     */
    private fun buildAbsButtons(isPlaying: Boolean): ImmutableList<CommandButton> {
        // Icons come from the app's drawables; only the play/pause icon and label depend on
        // isPlaying.
        val icon30sBw = com.lannevex.app.R.drawable.ic_abs_rewind
        val icon30sFw = com.lannevex.app.R.drawable.ic_abs_forward
        val iconChBw  = com.lannevex.app.R.drawable.ic_abs_skip_prev
        val iconChFw  = com.lannevex.app.R.drawable.ic_abs_skip_next
        val iconPP    = if (isPlaying) com.lannevex.app.R.drawable.ic_abs_pause else com.lannevex.app.R.drawable.ic_abs_play
        val ppLabel  = if (isPlaying) "Pause" else "Abspielen"

        // Order: prev-ch, -30s, play, +30s, next-ch
        return ImmutableList.of(
            // prev chapter
            CommandButton.Builder()
                .setSessionCommand(SessionCommand("lannevex.abs.PREV_CHAPTER", Bundle.EMPTY))
                .setIconResId(iconChBw)
                .setDisplayName("Kapitel zurück")
                .build(),
            // compact slot 0: -30s
            CommandButton.Builder()
                .setSessionCommand(SessionCommand("lannevex.abs.SKIP_BACK", Bundle.EMPTY))
                .setIconResId(icon30sBw)
                .setDisplayName("30s zurück")
                .setExtras(Bundle().apply { putInt("androidx.media3.session.command.COMPACT_VIEW_INDEX", 0) })
                .build(),
            // compact slot 1: play
            CommandButton.Builder()
                .setSessionCommand(SessionCommand("lannevex.abs.TOGGLE_PLAY", Bundle.EMPTY))
                .setIconResId(iconPP)
                .setDisplayName(ppLabel)
                .setExtras(Bundle().apply { putInt("androidx.media3.session.command.COMPACT_VIEW_INDEX", 1) })
                .build(),
            // compact slot 2: +30s
            CommandButton.Builder()
                .setSessionCommand(SessionCommand("lannevex.abs.SKIP_FORWARD", Bundle.EMPTY))
                .setIconResId(icon30sFw)
                .setDisplayName("30s vor")
                .setExtras(Bundle().apply { putInt("androidx.media3.session.command.COMPACT_VIEW_INDEX", 2) })
                .build(),
            // next chapter
            CommandButton.Builder()
                .setSessionCommand(SessionCommand("lannevex.abs.NEXT_CHAPTER", Bundle.EMPTY))
                .setIconResId(iconChFw)
                .setDisplayName("Kapitel vor")
                .build()
        )
    }

    /** Custom layout with the four ABS seek buttons. */
    internal fun buildAbsCustomLayout(): ImmutableList<CommandButton> = ImmutableList.of(
        CommandButton.Builder()
            .setSessionCommand(SessionCommand("lannevex.abs.SKIP_BACK", Bundle.EMPTY))
            .setIconResId(com.lannevex.app.R.drawable.ic_abs_rewind)
            .setDisplayName("30s zurück")
            .build(),
        CommandButton.Builder()
            .setSessionCommand(SessionCommand("lannevex.abs.SKIP_FORWARD", Bundle.EMPTY))
            .setIconResId(com.lannevex.app.R.drawable.ic_abs_forward)
            .setDisplayName("30s vor")
            .build(),
        CommandButton.Builder()
            .setSessionCommand(SessionCommand("lannevex.abs.PREV_CHAPTER", Bundle.EMPTY))
            .setIconResId(com.lannevex.app.R.drawable.ic_abs_skip_prev)
            .setDisplayName("Kapitel zurück")
            .build(),
        CommandButton.Builder()
            .setSessionCommand(SessionCommand("lannevex.abs.NEXT_CHAPTER", Bundle.EMPTY))
            .setIconResId(com.lannevex.app.R.drawable.ic_abs_skip_next)
            .setDisplayName("Kapitel vor")
            .build()
    )

    // ── Notification / player wrappers ────────────────────────────────────────

    /** Uses the ABS buttons while an ABS item is active, the default buttons otherwise. */
    private inner class AbsAwareDnmp : DefaultMediaNotificationProvider(this@MusicService) {
        // The provider calls this for each notification update; returning the ABS list replaces
        // the default transport buttons entirely.
        override fun getMediaButtons(
            mediaSession: MediaSession,
            playerCommands: Player.Commands,
            customLayout: ImmutableList<CommandButton>,
            showPauseButton: Boolean
        ): ImmutableList<CommandButton> {
            val mediaId = mediaSession.player.currentMediaItem?.mediaId
            // state.value reads the controller's current snapshot without suspending.
            val absItem = (applicationContext as LanneVexApp).absPlayerController.state.value.item
            Log.e(
                "ABS_NOTIF",
                "getMediaButtons: mediaId=$mediaId absItem=${absItem?.id} customLayout.size=${customLayout.size}"
            )
            // Either signal is enough: an abs: media id in the player, or an item held by
            // absPlayerController.
            val isAbs = mediaId?.startsWith("abs:") == true || absItem != null
            if (!isAbs) {
                // An empty custom layout is passed, so non-ABS notifications show only the default
                // transport buttons and no custom layout set on the session.
                return super.getMediaButtons(mediaSession, playerCommands, ImmutableList.of(), showPauseButton)
            }
            // isPlaying picks pause or play for the middle button at the moment this notification
            // is built.
            return buildAbsButtons(mediaSession.player.isPlaying)
        }
    }

    /** Hides the previous/next seek commands while an ABS item is active. */
    private inner class AbsAwareForwardingPlayer(player: ExoPlayer) : ForwardingPlayer(player) {
        /**
         * Recomputed on each call from the same two ABS signals the notification checks.
         */
        override fun getAvailableCommands(): Player.Commands {
            val base = super.getAvailableCommands()
            val mediaId = currentMediaItem?.mediaId
            val isAbsActive = mediaId?.startsWith("abs:") == true
                    || (applicationContext as LanneVexApp).absPlayerController.state.value.item != null
            return if (!isAbsActive) {
                base
            } else {
                // Removing the four next/previous seek commands stops controllers from offering
                // track skips while ABS is active; every other command passes through unchanged.
                base.buildUpon()
                    .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_NEXT)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .build()
            }
        }
    }

    // ── Callbacks ─────────────────────────────────────────────────────────────

    private inner class LibraryCallback : MediaLibrarySession.Callback {
    /**
     * The session rejects custom commands not granted here before they reach onCustomCommand, so
     * each ABS action string has to be added.
     */
    override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon()
                .add(SessionCommand("lannevex.abs.SKIP_BACK", Bundle.EMPTY))
                .add(SessionCommand("lannevex.abs.SKIP_FORWARD", Bundle.EMPTY))
                .add(SessionCommand("lannevex.abs.PREV_CHAPTER", Bundle.EMPTY))
                .add(SessionCommand("lannevex.abs.NEXT_CHAPTER", Bundle.EMPTY))
                .add(SessionCommand("lannevex.abs.TOGGLE_PLAY", Bundle.EMPTY))
                .build()
            // Every controller is accepted with the same command set.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .build()
        }


        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            val app = applicationContext as LanneVexApp
            val ctrl = app.absPlayerController
            // Actions other than these five match no branch and do nothing.
            when (customCommand.customAction) {
                ACTION_ABS_TOGGLE  -> ctrl.togglePlay()
                // The skip is 30 seconds, matching the "30s" button labels.
                ACTION_ABS_SKIP_BACK -> ctrl.skipSecs(-30.0)
                ACTION_ABS_SKIP_FWD  -> ctrl.skipSecs(30.0)
                ACTION_ABS_PREV_CH -> ctrl.prevChapter()
                ACTION_ABS_NEXT_CH -> ctrl.nextChapter()
            }
            // Success is reported right away, whatever the controller call did.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session    : MediaLibrarySession,
            browser    : MediaSession.ControllerInfo,
            params     : LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Built inline; onGetItem builds an identical root item for ROOT_ID.
            val root = MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("LanneVex")
                        .setIsPlayable(false).setIsBrowsable(true)
                        // ROOT of the library = a generic media branch, not
                        // explicitly an album or playlist.
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                ).build()
            // No LibraryParams are returned with the root.
            return Futures.immediateFuture(LibraryResult.ofItem(root, null))
        }

        override fun onGetChildren(
            session    : MediaLibrarySession,
            browser    : MediaSession.ControllerInfo,
            parentId   : String,
            page       : Int, pageSize: Int, params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // async starts building on the main-dispatched scope; because the scope has a
            // SupervisorJob, a failure stays in the Deferred and does not cancel other service
            // coroutines.
            val deferred = scope.async { buildChildren(parentId) }
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // A second coroutine awaits the Deferred, so a failure rethrown by await becomes an
            // error result instead of a future that never completes.
            scope.launch { awaitChildren(future, deferred, parentId, params) }
            return future
        }

        /** Awaits the children list asynchronously and completes [settable] with it. */
        private suspend fun awaitChildren(
            settable: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
            deferred: Deferred<ImmutableList<MediaItem>>,
            parentId: String,
            params: LibraryParams?,
        ) {
            // Catching Exception also catches CancellationException, so if the scope is cancelled
            // during the await, the future still gets RESULT_ERROR_UNKNOWN.
            try {
                val result = deferred.await()
                settable.set(LibraryResult.ofItemList(result, params))
            } catch (e: Exception) {
                Log.e("MusicService", "onGetChildren($parentId) failed", e)
                settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
            }
        }

        override fun onGetItem(
            session : MediaLibrarySession,
            browser : MediaSession.ControllerInfo,
            mediaId : String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Fixed folder ids are answered inside runCatching; any other id yields null and goes
            // to getItem, which completes the future itself.
            val future = SettableFuture.create<LibraryResult<MediaItem>>()
            scope.launch {
                runCatching {
                    when (mediaId) {
                        ROOT_ID      -> LibraryResult.ofItem(
                            MediaItem.Builder().setMediaId(ROOT_ID).setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle("LanneVex")
                                    .setIsPlayable(false).setIsBrowsable(true)
                                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                                    .build()
                            ).build(), null
                        )
                        // Titles and folder types match the ROOT children in buildChildren, so a
                        // lookup returns the same item a listing showed.
                        RECENT_ID    -> LibraryResult.ofItem(browseFolder(RECENT_ID,    "Zuletzt gespielt",       MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS), null)
                        FAVORITES_ID -> LibraryResult.ofItem(browseFolder(FAVORITES_ID, "Favoriten",              MediaMetadata.MEDIA_TYPE_FOLDER_MIXED), null)
                        PLAYLISTS_ID -> LibraryResult.ofItem(browseFolder(PLAYLISTS_ID, "Playlists",               MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS), null)
                        // album:, playlist: and songctx: ids are resolved by getItem below.
                        else         -> null
                    }
                }.onSuccess { if (it != null) future.set(it) else getItem(mediaId, future) }
                 .onFailure { future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)) }
            }
            return future
        }

        // ── Queue building from media items ─────────────────────────────────

        override fun onAddMediaItems(
            mediaSession : MediaSession,
            controller   : MediaSession.ControllerInfo,
            mediaItems   : List<MediaItem>
        ): ListenableFuture<List<MediaItem>> {
            val future = SettableFuture.create<List<MediaItem>>()
            scope.launch { addMediaItems(future, mediaItems) }
            return future
        }

        /** Expands the requested items through [expandForPlayback] before they are added. */
        private suspend fun addMediaItems(settable: SettableFuture<List<MediaItem>>, mediaItems: List<MediaItem>) {
            try {
                // Only the expanded list is used, because the start index from expandForPlayback
                // has no meaning when items are appended.
                settable.set(expandForPlayback(mediaItems).first)
            } catch (e: Exception) {
                // If expansion fails, pass through the original items
                settable.set(mediaItems)
            }
        }

        override fun onSetMediaItems(
            mediaSession      : MediaSession,
            controller        : MediaSession.ControllerInfo,
            mediaItems        : List<MediaItem>,
            startIndex        : Int,
            startPositionMs   : Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            scope.launch { setMediaItems(mediaItems, startIndex, startPositionMs, future) }
            return future
        }

        /** Expands the requested items through [expandForPlayback] before setting them as playable media items. */
        private suspend fun setMediaItems(
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
            future: SettableFuture<MediaSession.MediaItemsWithStartPosition>,
        ) {
            try {
                // Expansion returns index 0 except for a single songctx item, where it is the
                // picked song's position in its context.
                val (expanded, newStart) = expandForPlayback(mediaItems)
                // An empty expansion, such as an unknown context, keeps the controller's original
                // items.
                val allItems = if (expanded.isNotEmpty()) expanded else mediaItems
                // The caller's startIndex wins whenever expansion reported 0 and the index is at
                // most the original item count. Example: a songctx item for the fifth album track
                // gives newStart 4, which is used; a playall item gives 0, so a startIndex of 0 is
                // kept. C.INDEX_UNSET (-1) also passes this check and is forwarded.
                val actualStart = if (newStart == 0 && startIndex <= mediaItems.size) startIndex else newStart
                future.set(MediaSession.MediaItemsWithStartPosition(allItems, actualStart, startPositionMs))
            } catch (e: Exception) {
                // Any failure, including a repository error during expansion, plays the original
                // items at the caller's index and position.
                future.set(MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs))
            }
        }

        private suspend fun expandForPlayback(items: List<MediaItem>): Pair<List<MediaItem>, Int> {
            // Single SONG_CTX item → all songs of its parent context,
            // starting at the picked song.
            if (items.size == 1 && items[0].mediaId.startsWith(SONG_CTX_PREFIX)) {
                // Example: songctx:album:42|s7 gives ctxId album:42 and songId s7; without a '|',
                // both become the whole remainder.
                val raw = items[0].mediaId.removePrefix(SONG_CTX_PREFIX)
                val ctxId   = raw.substringBefore('|')
                val songId  = raw.substringAfter('|')
                val fullItems = resolveSongs(ctxId, shuffle = false)
                if (fullItems.isNotEmpty()) {
                    // indexOfFirst gives -1 when the song is no longer in the context; coercing to
                    // 0 starts at the first song instead.
                    val idx = fullItems.indexOfFirst { it.mediaId == songId }.coerceAtLeast(0)
                    return fullItems to idx
                }
                // For an empty or unknown context, only the picked song is queued, with its stream
                // URI rebuilt from the song id.
                return listOf(reattachUri(items[0], songId)) to 0
            }
            // Multiple items or no SONG_CTX → resolve each item to ready ExoPlayer items.
            val list = mutableListOf<MediaItem>()
            for (item in items) {
                val id = item.mediaId
                when {
                    // playall and shuffle wrap a context id that resolveSongs understands, such as
                    // album:42 or FAVORITES.
                    id.startsWith(PLAY_ALL_PREFIX) ->
                        list.addAll(resolveSongs(id.removePrefix(PLAY_ALL_PREFIX), false))
                    id.startsWith(SHUFFLE_PREFIX) ->
                        list.addAll(resolveSongs(id.removePrefix(SHUFFLE_PREFIX), true))
                    // Album and playlist containers expand to all their songs in server order; a
                    // repository error here propagates, and the caller falls back to the original
                    // items.
                    id.startsWith(ITEM_PREFIX_ALBUM) -> {
                        val a = repo.getAlbum(id.removePrefix(ITEM_PREFIX_ALBUM))
                        list.addAll(a.song.map { it.toMediaItem(repo) })
                    }
                    id.startsWith(ITEM_PREFIX_PL) -> {
                        val p = repo.getPlaylist(id.removePrefix(ITEM_PREFIX_PL))
                        list.addAll(p.entry.map { it.toMediaItem(repo) })
                    }
                    // Among several items, a songctx entry adds only its own song, not its parent
                    // context.
                    id.startsWith(SONG_CTX_PREFIX) -> {
                        val rest = id.removePrefix(SONG_CTX_PREFIX)
                        val songId = rest.substringAfter('|')
                        list.add(reattachUri(item, songId))
                    }
                    // Items that bring their own URI (audiobook tracks "abs:", radio streams)
                    // keep it; a stream.view URL for their id would not play.
                    else -> list.add(if (item.localConfiguration != null) item else reattachUri(item))
                }
            }
            // The start index is always 0 on this path, so setMediaItems keeps the caller's index.
            return list to 0
        }

        /** Re-attach the stream URI; the mediaId becomes [songId]. */
        private fun reattachUri(item: MediaItem, songId: String = item.mediaId): MediaItem {
            // When the repository returns no URL, the item is rebuilt without a URI; title,
            // artwork and other metadata are kept.
            val url = repo.streamUrl(songId)
            return item.buildUpon().setMediaId(songId).setUri(url?.let { Uri.parse(it) }).build()
        }

        private suspend fun resolveSongs(contextId: String, shuffle: Boolean): List<MediaItem> {
            val songs = when {
                // Album, playlist and favorites errors propagate to the caller; unknown context
                // ids give an empty list.
                contextId.startsWith(ITEM_PREFIX_ALBUM) ->
                    repo.getAlbum(contextId.removePrefix(ITEM_PREFIX_ALBUM)).song
                contextId.startsWith(ITEM_PREFIX_PL) ->
                    repo.getPlaylist(contextId.removePrefix(ITEM_PREFIX_PL)).entry
                contextId == FAVORITES_ID ->
                    repo.getStarred().song
                // Passes the same 20 as the RECENT listing in buildChildren, so play-all matches
                // what was shown; an album that fails to load is skipped and does not fail the
                // whole list.
                contextId == RECENT_ID ->
                    repo.getRecentlyPlayedAlbums(20).flatMap { a ->
                        runCatching { repo.getAlbum(a.id).song }.getOrElse { emptyList() }
                    }
                else -> emptyList()
            }
            // Shuffled with the default random source, so each request gives a new order.
            val ordered = if (shuffle) songs.shuffled() else songs
            // Items use plain song ids, which the songctx start lookup searches for.
            return ordered.map { it.toMediaItem(repo) }
        }
    }

    // ── Children builder ──────────────────────────────────────────────────────

    private suspend fun buildChildren(parentId: String): ImmutableList<MediaItem> {
        return when (parentId) {
            // The root lists the three fixed folders; their contents load only when a controller
            // browses into them.
            ROOT_ID -> {
                listOf(
                    browseFolder(RECENT_ID,    "Zuletzt gespielt", MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS),
                    browseFolder(FAVORITES_ID, "Favoriten",        MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
                    browseFolder(PLAYLISTS_ID, "Playlists",         MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS)
                )
            }
            RECENT_ID    -> {
                // The play-all and shuffle pseudo-items come first, so they appear at the top of
                // the folder.
                val pseudoItems = listOf(createPlayAllItem(RECENT_ID), createShuffleItem(RECENT_ID))
                pseudoItems + repo.getRecentlyPlayedAlbums(20).map { it.toMediaItem(repo) }
            }
            // Playlists get no pseudo-items; each entry is a container to browse into.
            PLAYLISTS_ID -> repo.getPlaylists().map { it.toMediaItem(repo) }
            FAVORITES_ID -> {
                val pseudoItems = listOf(createPlayAllItem(FAVORITES_ID), createShuffleItem(FAVORITES_ID))
                // Favorite songs carry FAVORITES_ID as their context, so picking one plays all
                // favorites from that song onward.
                pseudoItems + repo.getStarred().song.map { browseSong(it, FAVORITES_ID) }
            }
            else -> when {
                // Album and playlist songs carry the folder id as context, so picking one queues
                // the whole album or playlist from there; playall and shuffle reuse the same id.
                // An unknown parent id gives an empty list, not an error.
                parentId.startsWith(ITEM_PREFIX_ALBUM) -> {
                    val album = repo.getAlbum(parentId.removePrefix(ITEM_PREFIX_ALBUM))
                    val pseudoItems = listOf(createPlayAllItem(parentId), createShuffleItem(parentId))
                    pseudoItems + album.song.map { browseSong(it, parentId) }
                }
                parentId.startsWith(ITEM_PREFIX_PL) -> {
                    val pl = repo.getPlaylist(parentId.removePrefix(ITEM_PREFIX_PL))
                    val pseudoItems = listOf(createPlayAllItem(parentId), createShuffleItem(parentId))
                    pseudoItems + pl.entry.map { browseSong(it, parentId) }
                }
                else -> emptyList()
            }
        }.let { ImmutableList.copyOf(it) }
    }

    /**
     * Helper for getItem — resolves a single media item by ID asynchronously.
     */
    private suspend fun getItem(
        mediaId: String,
        settable: SettableFuture<LibraryResult<MediaItem>>,
    ) {
        try {
            val item: MediaItem? = when {
                // The literal prefixes equal ITEM_PREFIX_ALBUM, ITEM_PREFIX_PL and
                // SONG_CTX_PREFIX.
                mediaId.startsWith("album:") -> {
                    val album = repo.getAlbum(mediaId.removePrefix("album:"))
                    album.toMediaItem(repo)
                }
                mediaId.startsWith("playlist:") -> {
                    val pl = repo.getPlaylist(mediaId.removePrefix("playlist:"))
                    // Built inline with the requested mediaId; the metadata matches
                    // Playlist.toMediaItem.
                    val artUri = pl.coverArt?.let { repo.coverArtUrl(it, 300) }?.let { Uri.parse(it) }
                    MediaItem.Builder()
                        .setMediaId(mediaId)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(pl.name)
                                .setArtworkUri(artUri)
                                .setIsPlayable(false)
                                .setIsBrowsable(true)
                                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                                .build()
                        )
                        .build()
                }
                mediaId.startsWith("songctx:") -> {
                    val songId = mediaId.removePrefix("songctx:").substringAfter('|')
                    val song = repo.getSong(songId)
                    // The requested songctx id is restored as media id, so the controller gets
                    // back the id it asked for, and playing the item still expands its context.
                    song.toMediaItem(repo).buildUpon().setMediaId(mediaId).build()
                }
                else -> null
            }
            if (item != null) {
                settable.set(LibraryResult.ofItem(item, null))
            } else {
                // An id with no known prefix counts as a bad value, while repository exceptions
                // are reported as unknown errors.
                settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            }
        } catch (e: Exception) {
            settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
        }
    }

    /** Song item for browse tree: full metadata for display, but the mediaId carries
     *  the parent context. When this song is picked, expandForPlayback returns the
     *  songs of the parent context (album/playlist) starting at the picked song.
     *  Format: songctx:<parentId>|<songId>
     */
    private fun browseSong(song: Song, parentId: String): MediaItem =
        song.toMediaItem(repo).buildUpon()
            .setMediaId("$SONG_CTX_PREFIX$parentId|${song.id}")
            .build()

    // ── Browse tree helpers ───────────────────────────────────────────────────

    /**
     * Build a browsable folder MediaItem. [mediaType] is one of the
     * MediaMetadata.MEDIA_TYPE_FOLDER_* constants.
     */
    private fun browseFolder(id: String, title: String, mediaType: Int): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsPlayable(false).setIsBrowsable(true)
                    .setMediaType(mediaType)
                    .build()
            ).build()

    /** True if the controller belongs to Android Auto. */
    private fun isAndroidAuto(info: MediaSession.ControllerInfo): Boolean =
        info.packageName.contains("android.auto", ignoreCase = true) ||
            info.packageName.contains("goog.android.projected", ignoreCase = true)

    /** Pseudo-item: plays all tracks of a folder in album/playlist order. */
    private fun createPlayAllItem(parentId: String): MediaItem = MediaItem.Builder()
        .setMediaId("$PLAY_ALL_PREFIX$parentId")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("\u25B6  Alle abspielen")
                .setIsPlayable(true).setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build()
        ).build()

    /** Pseudo-item: plays all tracks of a folder in randomized order. */
    private fun createShuffleItem(parentId: String): MediaItem = MediaItem.Builder()
        .setMediaId("$SHUFFLE_PREFIX$parentId")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("\u21C0  Zuf\u00E4llig abspielen")
                .setIsPlayable(true).setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build()
        ).build()
}
