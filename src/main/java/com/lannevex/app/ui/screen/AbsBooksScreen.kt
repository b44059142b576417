/*
 * Lists the audiobooks of the chosen book library on an Audiobookshelf server, driven by local
 * state and three LaunchedEffects. The first effect loads the libraries and settles on a valid
 * selection, the second loads the first page of items whenever that selection changes, and the
 * third runs a debounced search whenever the query changes. The list shows the search hits while a
 * search is active, and otherwise the paged books with a load-more button that appends the next
 * page. BookRow draws each row with a cover from the client and passes taps up through
 * onBookClick.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibrary
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hörbücher aus Audiobookshelf: Bibliothek wählen, Bücher seitenweise (je 50) listen oder in der
 * Bibliothek suchen; ein Tipp öffnet das Buch.
 */
@Composable
fun AbsBooksScreen(client: AbsClient, onBookClick: (AbsLibraryItem) -> Unit) {
    // The load-more click launches its fetch in this scope, so the fetch is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means the libraries are still loading, which shows the spinner; an empty list means the
    // server has no library with mediaType "book". Keying on client discards all such lists when
    // the client changes.
    var libraries by remember(client) { mutableStateOf<List<AbsLibrary>?>(null) }
    // The selection and the query are saveable and survive configuration changes, while the
    // client-keyed lists are fetched again; the first effect therefore checks that a restored id
    // still exists.
    var libId by rememberSaveable { mutableStateOf<String?>(null) }
    var books by remember(client) { mutableStateOf<List<AbsLibraryItem>>(emptyList()) }
    // The server's item count for the library, compared with books.size to decide whether the
    // load-more button appears; page is the 0-based index of the last page fetched.
    var total by remember(client) { mutableIntStateOf(0) }
    var page by remember(client) { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no active search. A non-null list, even an empty one, replaces books in the list.
    var hits by remember(client) { mutableStateOf<List<AbsLibraryItem>?>(null) }

    // A restored libId is kept only if it names one of the fetched book libraries; otherwise the
    // first library is chosen, or null if there are none, which leaves the other two effects idle.
    LaunchedEffect(client) {
        val libs = client.getLibraries().filter { it.mediaType == "book" }
        libraries = libs
        if (libs.none { it.id == libId }) libId = libs.firstOrNull()?.id
    }
    // Runs again on every library change, and LaunchedEffect cancels the previous run, so
    // switching libraries always replaces the list with page 0 instead of appending.
    LaunchedEffect(client, libId) {
        val id = libId ?: return@LaunchedEffect
        val r = client.getLibraryItems(id, 0)
        books = r.results; total = r.total; page = 0
    }
    // Debounce: each keystroke changes query and cancels the run waiting in delay(300), so only a
    // query left unchanged for 300 ms reaches the server. A blank query clears hits at once and
    // brings the paged list back.
    LaunchedEffect(client, libId, query) {
        val id = libId
        if (id == null || query.isBlank()) { hits = null; return@LaunchedEffect }
        delay(300)
        hits = client.searchLibraryItems(id, query)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Hörbücher", color = nsOnSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp))
        // Copied into a local so the null and empty checks can smart-cast the delegated state.
        val libs = libraries
        if (libs == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally), color = nsAccent)
            return@Column
        }
        if (libs.isEmpty()) {
            Text("Keine Hörbuch-Bibliothek gefunden", color = nsOnSurface2, fontFamily = outfit, modifier = Modifier.padding(16.dp))
            return@Column
        }
        // Chips appear only when there is more than one library; tapping one sets libId, and the
        // second effect then reloads the items.
        if (libs.size > 1) Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            libs.forEach { l -> FilterChip(l.id == libId, { libId = l.id }, { Text(l.name) }) }
        }
        OutlinedTextField(query, { query = it }, singleLine = true, placeholder = { Text("Hörbücher suchen") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
        val shown = hits ?: books
        LazyColumn(Modifier.fillMaxSize()) {
            items(shown, key = { it.id }) { item -> BookRow(client, item) { onBookClick(item) } }
            // Appears only outside a search and while the server reports more items than are held.
            // For example, with total 120 the button shows at 50 and at 100 loaded items and
            // disappears once the third page brings the count to 120.
            if (hits == null && books.size < total) item {
                TextButton(onClick = {
                    val id = libId ?: return@TextButton
                    scope.launch {
                        // Requests the page after the current one and advances page only once the
                        // response has arrived, then appends the results to the existing books.
                        val r = client.getLibraryItems(id, page + 1)
                        page += 1; books = books + r.results
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Mehr laden", color = nsAccent) }
            }
            // The empty-result text exists only in search mode, because an empty browse list means
            // the library has no items.
            if (hits != null && shown.isEmpty()) item {
                Text("Keine Treffer", color = nsOnSurface2, fontFamily = outfit, modifier = Modifier.padding(16.dp))
            }
        }
    }
}

/**
 * Draws one tappable row: a cover loaded from client.coverUrl for the item's id, the title (or
 * "Unbekannt") in at most two lines, and an author line only when authorName is non-null.
 */
@Composable
private fun BookRow(client: AbsClient, item: AbsLibraryItem, onClick: () -> Unit) {
    val meta = item.media.metadata
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(client.coverUrl(item.id), null, Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(meta.title ?: "Unbekannt", color = nsOnSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
            meta.authorName?.let { Text(it, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1) }
        }
    }
}
