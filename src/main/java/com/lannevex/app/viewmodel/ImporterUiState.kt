/*
 * Immutable importer UI state covering link resolution, a download job's status and progress
 * counts, track preview, and optional playlist creation.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.ImportResolveResponse

/**
 * All fields have defaults, so ImporterUiState() starts idle with createPlaylist true.
 */
data class ImporterUiState(
    val backendUrl: String = "",
    val link: String = "",
    val platform: String? = null,
    val isResolving: Boolean = false,
    val resolved: ImportResolveResponse? = null,
    val error: String? = null,
    val isDownloading: Boolean = false,
    val jobStatus: String? = null,
    val jobMessage: String? = null,
    val jobCompleted: Int = 0,
    val jobTotal: Int = 0,
    val previewingId: Long? = null,
    val createPlaylist: Boolean = true,
    val playlistName: String = "",
    val playlistStatus: String? = null
)
