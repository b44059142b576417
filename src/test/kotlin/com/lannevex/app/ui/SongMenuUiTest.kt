/*
 * Compose UI tests on MainActivity under Robolectric, run on a tall 400×2400 dp screen inside
 * StubsRule. They cover the song row menu, the mini player and Now Playing, an artist page,
 * favourites and removing songs from a playlist. Composition coroutines get a
 * StandardTestDispatcher. A wait can also advance the Robolectric clock on request, which playback
 * needs to buffer and play. Outcomes are checked against the live playerController state and the
 * repository. When a wait fails, the error carries the queue ids, the current song and the playing
 * flag.
 */
package com.lannevex.app.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lannevex.app.StubsRule
import com.lannevex.app.player.PlayerState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Song-Menü, Mini-Player und Now Playing, Künstlerseite und Favoriten, gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SongMenuUiTest {
    private val stubs = StubsRule()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    private val repo get() = stubs.app.repository
    /**
     * A getter, so every read returns the controller's current state value.
     */
    private val player: PlayerState get() = stubs.app.playerController.state.value

    private fun waitText(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }

    /** Wartet auf [cond]; mit [clock] läuft die Robolectric-Uhr mit, nach der ExoPlayer puffert und spielt. */
    private fun until(clock: Boolean = false, cond: () -> Boolean) = try {
        // With clock set, each poll idles the main looper by 10 ms, which moves Robolectric's
        // clock forward.
        compose.waitUntil(10_000) { if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
    } catch (e: Throwable) {
        // Any failure, a timeout or an exception from cond, is rethrown with a snapshot of the
        // player, making it easier to see which step went wrong.
        throw AssertionError("Player: ${player.queue.map { it.id }} ${player.currentSong?.id} playing=${player.isPlaying}", e)
    }

    /** Tippt den (obersten) Knopf [cd], sobald er erscheint ([clock] wie bei [until]). */
    private fun press(cd: String, clock: Boolean = false) {
        until(clock) { compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty() }
        // The last node in tree order is taken, which is the one drawn on top when a button
        // appears twice.
        compose.onAllNodesWithContentDescription(cd).onLast().performClick()
    }

    /** Öffnet das Menü der Zeile des Songs [title] und tippt den Eintrag [action]. */
    private fun menu(title: String, action: String) {
        waitText(title)
        // Picks the "Menü" button inside the row whose ancestor carries the title. The first match
        // is used if the title appears in several rows.
        compose.onAllNodes(hasContentDescription("Menü") and hasAnyAncestor(hasText(title))).onFirst().performClick()
        compose.onAllNodesWithText(action).onLast().performClick()   // der Eintrag im Menü liegt zuoberst
    }

    @Before fun laterUpdate() = tap("Später")

    @Test
    fun songMenuActions() {
        tap("Night Transit"); waitText("Sleeper Car")
        menu("Sleeper Car", "Abspielen")
        // Playing from the menu replaces the queue with just that song.
        until { player.queue.map { it.id } == listOf("al8-2") }
        // Angehalten, damit Sleeper Car nicht (mit der schnellen Stand-in-Wiedergabe) zu Ende läuft.
        compose.runOnIdle { stubs.app.playerController.pause() }
        menu("Last Stop", "An Queue anfügen")
        menu("Night Transit", "Als Nächstes einfügen")   // hinter den laufenden, vor Last Stop
        // The resulting order is: the current song, the one inserted as next, then the one
        // appended earlier.
        until { player.queue.map { it.id } == listOf("al8-2", "al8-1", "al8-3") }
        menu("Last Stop", "Zu Favoriten")
        until { runBlocking { repo.getStarred() }.song.any { it.id == "al8-3" } }
        menu("Sleeper Car", "Teilen")
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // returns it.
        compose.waitUntil(5_000) { shadowOf(stubs.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(stubs.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text travels in the chooser's EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Sleeper Car – Tundra Loop\nhttps://lannevex-share.example/?song=al8-2", send.getStringExtra(Intent.EXTRA_TEXT))
        menu("Sleeper Car", "Zu Playlist hinzufügen"); tap("Sommerabend")
        // The playlist keeps its four songs in order, and al8-2 is appended at the end.
        until { runBlocking { repo.getPlaylist(repo.getPlaylists().first { it.name == "Sommerabend" }.id) }
            .entry.map { it.id } == listOf("al3-1", "al1-2", "al6-1", "al7-3", "al8-2") }
        // Song-Info: Dauer von Last Stop (259 s).
        compose.onNodeWithText("4:19").assertDoesNotExist()
        // 259 s is shown as 4:19 (4 × 60 + 19). The assertDoesNotExist above makes sure this text
        // comes from the info dialog.
        menu("Last Stop", "Song-Info"); waitText("4:19"); compose.onAllNodesWithText("Titel").onFirst().assertExists()
    }

    @Test
    fun miniPlayerAndNowPlaying() {
        tap("Bibliothek"); tap("Alben"); tap("Polarnacht"); tap("Abspielen")
        // Die Stand-in-Wiedergabe läuft mit der Testuhr schnell: anhalten, sobald sie spielt, dann springen.
        press("Pause", clock = true)
        // Polarnacht fills the queue with five songs.
        until { !player.isPlaying && player.queue.size == 5 }
        // The index is recorded so that the check after "Weiter" can require an advance.
        val i = player.currentIndex
        press("Weiter")
        until { player.currentIndex > i }
        val j = player.currentIndex
        // Mini-Player öffnet Now Playing; dessen Knöpfe liegen über denen des Mini-Players (zuletzt im Baum).
        val mini = hasText(player.queue[j].title) and hasAnyDescendant(hasContentDescription("Weiter"))
        until { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(mini).performClick()
        // "Warteschlange" is only visible once Now Playing is open.
        waitText("Warteschlange")
        press("Weiter")
        until { player.currentIndex > j }
        press("Abspielen")
        press("Pause", clock = true)
        until { !player.isPlaying }
        tap("Warteschlange")
        // The queue view must show five "Entfernen" buttons, one per song.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Entfernen").fetchSemanticsNodes().size == 5 }
        // This clicks the queue row itself, the node that has the text and an "Entfernen" button
        // inside it. The next wait expects that song, al1-1, to become current.
        compose.onNode(hasText("Erster Schnee") and hasAnyDescendant(hasContentDescription("Entfernen"))).performClick()
        until { player.currentSong?.id == "al1-1" }
        tap("Songtext"); waitText("Der erste Schnee fällt auf den Hafen")
        compose.onNodeWithText("das Licht wird weiß, die Nacht wird schmal").assertExists()
    }

    @Test
    fun artistPageAlbumsTopSongsFollow() {
        tap("Bibliothek"); tap("Künstler"); tap("Tundra Loop")
        waitText("Top-Titel"); waitText("Frostbyte"); compose.onAllNodesWithText("2 Alben").onFirst().assertExists()
        tap("Top-Titel abspielen")   // Permafrost (6 Plays) zuerst, dann nach Jahr und Track
        // The queue must hold the artist's songs in exactly this order.
        until { player.queue.map { it.id } == listOf("al7-2", "al8-1", "al8-2", "al8-3", "al7-1", "al7-3", "al7-4") }
        press("Folgen")
        // Following stores the artist ar5 in the starred data.
        until { runBlocking { repo.getStarred() }.artist.any { it.id == "ar5" } }
    }

    @Test
    fun starredShowsSongAlbumArtistAndGoesToAlbum() {
        tap("Favoriten")
        // The favourites screen shows a starred song, album and artist.
        waitText("Lighthouse Call"); waitText("Blue Hours"); waitText("Nordlicht")
        menu("Lighthouse Call", "Zum Album"); waitText("Paper Boats")
        compose.onAllNodesWithText("Glass Harbour").onFirst().assertExists()
    }

    @Test
    fun playlistRemoveSongAndDelete() {
        tap("Bibliothek"); tap("Sommerabend"); waitText("Aurora Grid")
        // Returns null once no playlist named Sommerabend exists, so the checks below work both
        // before and after deleting it.
        fun sommerabend() = runBlocking { repo.getPlaylists().firstOrNull { it.name == "Sommerabend" }?.let { repo.getPlaylist(it.id) } }
        compose.onAllNodesWithContentDescription("Aus Playlist entfernen")[1].performClick()   // Leuchtturm
        // The playlist starts as al3-1, al1-2, al6-1, al7-3. Removing the second entry leaves the
        // three ids checked here.
        until { sommerabend()?.entry?.map { it.id } == listOf("al3-1", "al6-1", "al7-3") }
        compose.onNodeWithContentDescription("Playlist löschen").performClick()
        tap("Löschen")
        // After confirming, no playlist by that name may remain.
        until { runBlocking { repo.getPlaylists() }.none { it.name == "Sommerabend" } }
    }
}
