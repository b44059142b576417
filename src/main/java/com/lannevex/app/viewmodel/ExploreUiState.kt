package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.ItunesRssEntry

/**
 * Screen state of the explore page: search results, the open album sheet, the partial album and
 * artist detail pages, the download picker, the charts and the previewed track.
 */
data class ExploreUiState(
    val tab: ExploreTab = ExploreTab.LIBRARY,
    val query: String = "",
    val artists: List<ItunesItem> = emptyList(),
    val albums: List<ItunesItem> = emptyList(),
    val tracks: List<ItunesItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val albumTracks: List<ItunesItem>? = null,
    val albumTitle: String = "",
    val selectedAlbum: ItunesItem? = null,
    val partialAlbum: PartialAlbumState? = null,
    val artistAllAlbumsTitle: String? = null,
    val artistDetail: ItunesArtistState? = null,
    val downloadItem: ItunesItem? = null,
    val charts: List<ItunesRssEntry> = emptyList(),
    val chartsLoading: Boolean = false,
    val playingTrackId: Long? = null,
)
