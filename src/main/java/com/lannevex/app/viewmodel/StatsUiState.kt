/*
 * Holds the statistics tab's state: load and error flags, the chosen view with its year and month,
 * and the loaded stats.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.ScrobbleStats
import java.util.Calendar

/**
 * Month defaults via Calendar, so it is zero-based: January is 0.
 */
data class StatsUiState(
    val loading: Boolean = true,
    val configured: Boolean = true,
    val error: String? = null,
    val view: StatsView = StatsView.ALL,
    val year: Int = Calendar.getInstance().get(Calendar.YEAR),
    val month: Int = Calendar.getInstance().get(Calendar.MONTH),
    val firstPlayedAt: Long? = null,
    val stats: ScrobbleStats? = null
)
