package com.lannevex.app.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lannevex.app.StubsRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.URL
import java.util.concurrent.TimeUnit

/** Seiten der Bibliothek gegen die Stand-ins: das Cover einer Playlist wählen und entfernen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PagesUiTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Stubs first, then the activity, as in the other UI tests.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /** Wie compose.waitUntil, lässt dabei aber den Main-Looper laufen (dort setzt das ViewModel nach dem Netz fort). */
    private fun until(cond: () -> Boolean) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }

    /** Tippt [t] an, sobald es da ist; Knöpfe in der waagrecht scrollenden Leiste werden erst ins Bild geholt. */
    private fun tap(t: String, scroll: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        // With [scroll], the node is brought into view before the click, since the bar scrolls
        // sideways.
        compose.onAllNodesWithText(t).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Gibt Bildern unter seiner Authority den Typ PNG, wie ein Anbieter der Systemauswahl; die Bytes registriert der Test. */
    class BildProvider : ContentProvider() {
        /**
         * Returning true lets Robolectric register the provider; only getType carries data, the
         * other methods do nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun playlistCoverPickAndRemove() {
        // Bytes 0..63, a fixed pattern the test can compare exactly against what the server
        // returns.
        val bild = ByteArray(64) { it.toByte() }
        val uri = Uri.parse("content://lannevex.test.bilder/cover.png")
        // Registers the provider for the uri's authority, so the resolver reports image/png for
        // it.
        Robolectric.setupContentProvider(BildProvider::class.java, uri.authority)
        // Reading the uri yields this registered stream.
        shadowOf(stubs.app.contentResolver).registerInputStream(uri, bild.inputStream())
        val id = runBlocking { stubs.app.repository.getPlaylists() }.first { it.name == "Sommerabend" }.id
        // Reads the cover straight from the server on every call.
        fun cover() = URL("${stubs.urls.subsonic}/img/pl-$id").readBytes()

        tap("Später"); tap("Bibliothek"); tap("Sommerabend")
        tap("Cover wählen", scroll = true)
        // Die Systemauswahl antwortet mit dem Bild.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Cover wählen must launch the system picker with GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Answers the pending request as if the image at [uri] had been chosen.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { cover().contentEquals(bild) }
        tap("Cover entfernen", scroll = true)
        until { !cover().contentEquals(bild) }   // wieder das erzeugte Bild des Servers
    }
}
