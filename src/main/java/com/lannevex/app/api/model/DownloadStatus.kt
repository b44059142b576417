package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * GET /api/status/{jobId}: status is "pending", "done" or "error".
 */
@Serializable
data class DownloadStatus(
    val status: String = "pending",
    val message: String? = null,
    val completed: Int? = null,
    val total: Int? = null,
)
