/*
 * Robolectric Compose tests cover the full player (radio, volume, swipe), the audiobook chapter
 * bar, play counts in song rows and the notification badge. @Before dismisses the update prompt,
 * and most tests then call openNowPlaying to get a paused five-song queue on the full player. The
 * until helper can advance the main-looper clock so ExoPlayer buffers and plays, and it turns a
 * timeout into an AssertionError that carries the queue state. prefs writes settings mid-test
 * through PrefsStore, and the UI must react to the change.
 */
package com.lannevex.app.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.media3.session.MediaSession
import com.lannevex.app.StubsRule
import com.lannevex.app.data.AppNotification
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.player.PlayerState
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Now Playing (Radio, Lautstärke, Wischen), Hörbuch-Kapitelbalken, Wiedergabezähler und Benachrichtigungen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class NowPlayingUiTest {
    private val stubs = StubsRule()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /**
     * This re-reads state.value on each access, so conditions inside until always see the current
     * state.
     */
    private val player: PlayerState get() = stubs.app.playerController.state.value

    private fun count(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().size
    private fun waitText(t: String) = until { count(t) > 0 }
    private fun tap(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }
    /**
     * The current appSettings are copied with one field changed and saved whole, so all other
     * settings keep their values.
     */
    private fun prefs(f: PrefsStore.AppSettings.() -> PrefsStore.AppSettings) =
        PrefsStore(stubs.app).run { saveAll(appSettings.value.f()) }

    /** Wartet auf [cond]; mit [clock] läuft die Robolectric-Uhr mit, nach der ExoPlayer puffert und spielt. */
    private fun until(clock: Boolean = false, cond: () -> Boolean) = try {
        // Each poll advances the looper clock by 10 ms. Without clock, queued delays never run and
        // playback does not progress.
        compose.waitUntil(10_000) { if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
    } catch (e: Throwable) {
        // Any failure, including the waitUntil timeout, is rethrown with the queue ids, current
        // song id and playing flag, and the cause is kept.
        throw AssertionError("Player: ${player.queue.map { it.id }} ${player.currentSong?.id} playing=${player.isPlaying}", e)
    }

    /** Tippt den (obersten) Knopf [cd], sobald er erscheint. */
    private fun press(cd: String) {
        until { compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(cd).onLast().performClick()
    }

    /** Spielt Polarnacht (5 Titel), hält an und öffnet Now Playing über den Mini-Player. */
    private fun openNowPlaying() {
        tap("Bibliothek"); tap("Alben"); tap("Polarnacht"); tap("Abspielen")
        // Sobald sie spielt, über den Controller anhalten (der Pause-Knopf schaltet nur um, auch beim Puffern).
        until(clock = true) { compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        // runOnIdle calls pause on the main thread once Compose is idle, so it comes after the
        // play started by the tap.
        compose.runOnIdle { stubs.app.playerController.pause() }
        until { !player.isPlaying && player.queue.size == 5 }
        // The "Weiter" descendant separates the mini player from the album's song row, which has
        // the same title.
        val mini = hasText(player.currentSong!!.title) and hasAnyDescendant(hasContentDescription("Weiter"))
        until { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(mini).performClick()
        waitText("Warteschlange")
    }

    @Before fun laterUpdate() = tap("Später")

    @Test
    fun radioAppendsSimilarSongs() {
        openNowPlaying()
        press("Radio")
        // The clock must run because the similar songs are fetched and appended asynchronously.
        until(clock = true) { player.radioMode && player.queue.size > 5 }
        // getSimilarSongs2: Titel anderer Künstler im Genre von Nordlicht (Zufallstitel brächten auch Nordlicht)
        assertFalse(player.queue.drop(5).any { it.artistId == "ar1" })
    }

    @Test
    fun volumeSliderSetsPlayerVolume() {
        openNowPlaying()
        compose.onNodeWithContentDescription("Lautstärke").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        // Der Player des MusicService hinter der Media-Session, nicht der Controller der App.
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
        // The private static session map is read by reflection. single() fails unless exactly one
        // MediaSession exists.
        until(clock = true) { (sessions.get(null) as Map<*, *>).values.filterIsInstance<MediaSession>().single().player.volume == 0.4f }
    }

    @Test
    fun swipeSkipsSongOrChangesTabPerSetting() {
        openNowPlaying()
        val i = player.currentIndex
        // This swipes from 90% to 10% of the root width, long enough to count as a horizontal
        // swipe.
        val swipe = { compose.onRoot().performTouchInput { swipeLeft(startX = width * 0.9f, endX = width * 0.1f) } }
        swipe()
        until { player.currentIndex == i + 1 }
        prefs { copy(wischenWechseltTitel = false) }
        // With the setting off, each swipe moves one tab instead of skipping a track.
        swipe(); swipe()   // Player → Songtext → Warteschlange
        // Five "Entfernen" buttons, one per queued song, show that the queue tab is open.
        until { compose.onAllNodesWithContentDescription("Entfernen").fetchSemanticsNodes().size == 5 }
        // The index is still i + 1, which shows the last two swipes skipped no track.
        assertEquals(i + 1, player.currentIndex)
    }

    @Test
    fun chapterBarCoversCurrentChapter() {
        prefs { copy(absChapterTrackMode = true) }
        tap("Bücher"); tap("Die Stille am Fjord"); tap("Abspielen")
        val ctrl = stubs.app.absPlayerController
        until { ctrl.state.value.sessionId != null && !ctrl.state.value.isLoading }
        press("Nächstes Kapitel")
        // 1157 − 312 = 845 s, shown as 14:05.
        waitText("14:05")   // „Das Haus am Wasser“ 312–1157 s; das ganze Buch (1:02:49) zeigt der Balken nicht
        compose.onNodeWithText("1:02:49").assertDoesNotExist()
        // The last node with SetProgress is taken as the chapter bar.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { ctrl.state.value.chapterIdx == 1 }
        // 0.5 of the 845 s chapter gives 312 + 422.5 = 734.5 s, with 5 s allowed for the seek.
        assertEquals(312 + 845 / 2.0, ctrl.state.value.currentTime, 5.0)
    }

    @Test
    fun playCountsInSongRowsOnlyWithSetting() {
        tap("Bibliothek"); tap("Alben"); tap("Polarnacht"); waitText("Leuchtturm")
        // This is checked before the setting is turned on, so the later wait proves the rows react
        // to the change.
        assertEquals(0, count("7×"))
        prefs { copy(showPlayCount = true) }
        waitText("7×"); waitText("4×")   // Erster Schnee, Kalte Hände
    }

    @Test
    fun markAllReadEmptiesBadge() {
        // Ten notifications are added, one more than the badge shows as a number, so it reads
        // "9+".
        repeat(10) { NotificationStore.add(AppNotification("job$it", "Import $it", "Nordlicht", "done")) }
        waitText("9+")
        press("Notifications")
        tap("Alle gelesen")
        until { count("9+") == 0 }
    }
}
