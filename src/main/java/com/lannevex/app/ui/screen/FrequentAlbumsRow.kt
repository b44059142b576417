/*
 * Shows the frequent-albums section of a lazy home list by passing uiState's frequentAlbums, cover
 * lookup and click callback to AlbumRow, followed by a 16 dp gap.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannevex.app.api.model.Album
import com.lannevex.app.viewmodel.HomeUiState

internal class FrequentAlbumsRow(
    private val coverUrl: (Album) -> String?,
    private val onAlbumClick: (Album) -> Unit,
    private val uiState: State<HomeUiState>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading uiState.value here makes this item recompose whenever the state changes.
        AlbumRow(uiState.value.frequentAlbums, coverUrl, onAlbumClick)
        Spacer(Modifier.height(16.dp))
    }
}
