/*
 * Compose UI tests that run MainActivity under Robolectric inside StubsRule. They create a
 * playlist from the library, rename and then delete one, check that an unknown playlist id ends
 * loading with an error, and download an album through WorkManager until it shows in the Offline
 * tab. Each test first dismisses the update dialog with "Später". It then drives the UI by visible
 * text or content description and checks the outcome both on screen and in the app repository. The
 * waits poll for up to 10 s, or 30 s for the download, and some of them advance the main looper
 * clock.
 */
package com.lannevex.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.lifecycle.SavedStateHandle
import com.lannevex.app.StubsRule
import com.lannevex.app.viewmodel.PlaylistViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Playlists anlegen und umbenennen (Dialog-Textfelder) und ein Album offline laden, gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Ohne Größen-Qualifier: mit ihm friert ein Textfeld im Dialog ein (robolectric/robolectric#8460).
class PlaylistEditUiTest {
    private val stubs = StubsRule()
    // Standard-Regel: Tippen in Dialog-Textfelder läuft hier durch; die Aktionen laufen im viewModelScope.
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StubsRule is the outer rule, so its setup runs before the compose rule launches the activity
     * and its teardown runs after the activity is gone. Swapping the order would start
     * MainActivity before stubs.app is ready.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /**
     * This is a getter, so every use reads stubs.app.repository afresh instead of caching it at
     * construction.
     */
    private val repo get() = stubs.app.repository
    /**
     * Blocks the test thread on the repository. Inside waitUntil, each poll therefore sees the
     * current playlist names in the database, not a snapshot.
     */
    private fun names() = runBlocking { repo.getPlaylists() }.map { it.name }

    /**
     * Passes once at least one node shows exactly t. If none appears within 10 s, waitUntil throws
     * and the test fails.
     */
    private fun waitText(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * When a text appears more than once, for example as both a tab and a title, the first node in
     * tree order is clicked.
     */
    private fun tap(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }

    private fun shows(vararg t: String) = t.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches an editable node that carries the text "Name" (the dialog field's label). The test
     * relies on that node being unique, because onNode throws if it matches none or several.
     */
    private fun nameField() = compose.onNode(hasSetTextAction() and hasText("Name"))

    /** Wie compose.waitUntil, lässt dabei aber die Main-Looper-Uhr laufen (Rooms suspend-Aufrufe warten sonst ewig). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }

    @Before fun laterUpdate() {
        // Test-WorkManager statt des echten aus LanneVexApp.onCreate, vor dem ersten Enqueue.
        WorkManagerTestInitHelper.initializeTestWorkManager(stubs.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        tap("Später")
    }

    @Test
    fun createPlaylistFromLibrary() {
        tap("Bibliothek"); waitText("Sommerabend")
        tap("Neue Playlist")
        // The leading and trailing spaces are deliberate, because the wait below looks for the
        // trimmed name.
        nameField().performTextInput("  Regentage ")
        tap("Erstellen")
        compose.waitUntil(10_000) { "Regentage" in names() }   // getrimmt angelegt
        waitText("Regentage")
        // The existing playlist is still listed, so creating a playlist adds to the library
        // without replacing it.
        compose.onNodeWithText("Sommerabend").assertExists()
    }

    @Test
    fun unknownPlaylistEndsLoading() {
        // Builds the ViewModel directly, with no UI. The id "999" is expected to match no playlist
        // in the stub data.
        val vm = PlaylistViewModel(stubs.app, SavedStateHandle(mapOf("playlistId" to "999")))
        until { vm.state.value.error != null }
        // Besides the error being set, the loading flag must be cleared, so the screen does not
        // spin forever.
        assertEquals(false, vm.state.value.isLoading)
    }

    @Test
    fun renameAndDeletePlaylist() {
        tap("Bibliothek"); tap("Sommerabend")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Umbenennen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Umbenennen").performClick()
        // The field is cleared first so that the saved name is exactly "Winterabend", whatever the
        // dialog pre-filled.
        nameField().performTextClearance()
        nameField().performTextInput("Winterabend")
        tap("Speichern")
        // Requires both the new name to be present and the old one to be gone, which shows a
        // rename rather than a copy.
        compose.waitUntil(10_000) { names().let { "Winterabend" in it && "Sommerabend" !in it } }
        waitText("Winterabend")
        // Zurück in der Bibliothek zeigt der Reiter den neuen Namen; nach dem Löschen fehlt sie dort.
        compose.onNodeWithContentDescription("Zurück").performClick()
        // "Neue Playlist" only appears on the library screen, so its presence confirms that back
        // navigation happened.
        compose.waitUntil(10_000) { shows("Neue Playlist", "Winterabend") && !shows("Sommerabend") }
        tap("Winterabend")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Playlist löschen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Playlist löschen").performClick()
        // The delete icon opens a confirmation, and "Löschen" confirms it.
        tap("Löschen")
        // "Maras Jazz" must still be listed, so only the one playlist was deleted.
        compose.waitUntil(10_000) { shows("Neue Playlist", "Maras Jazz") && !shows("Winterabend") }
    }

    @Test @Config(qualifiers = "w400dp-h2400dp")   // hier ohne Dialog-Textfeld
    fun albumDownloadShowsInOfflineTab() {
        tap("Night Transit"); waitText("Herunterladen")
        compose.onNodeWithText("Herunterladen").performScrollTo().performClick()   // rechts außen in der waagrecht scrollenden Leiste
        // The test relies on the app enqueuing the album download as unique work named
        // "album:al8". The getter re-queries on every call.
        fun work() = WorkManager.getInstance(stubs.app).getWorkInfosForUniqueWork("album:al8").get()
        // The work stays ENQUEUED until the test driver reports its constraints as met.
        until { work().any { it.state == WorkInfo.State.ENQUEUED } }
        // single() fails if more than one work item exists under that name. The id is needed to
        // release the constraints of that one request.
        WorkManagerTestInitHelper.getTestDriver(stubs.app)!!.setAllConstraintsMet(work().single().id)
        // With SynchronousExecutor the worker runs as soon as it is released; this waits for it to
        // finish, with a longer 30 s allowance.
        until(30_000) { work().single().state == WorkInfo.State.SUCCEEDED }
        // Back leaves the album page, so that the bottom navigation can reach the library.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Bibliothek"); tap("Offline")
        // "3 / 3 Titel" means all three tracks of the album are stored offline.
        until { compose.onAllNodesWithText("3 / 3 Titel").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Night Transit").assertExists()
        // 301 + 277 + 259 s WAV zu 8000 Byte/s (+ Köpfe und Cover) ≈ 6,4 MB.
        until { compose.onAllNodesWithText("Belegt: 6.4 MB").fetchSemanticsNodes().isNotEmpty() }
    }
}
