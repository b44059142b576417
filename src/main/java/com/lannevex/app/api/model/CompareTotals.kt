/*
 * Serializable play, seconds and artist counts; each falls back to zero when missing.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CompareTotals(
    val plays: Int = 0,
    val seconds: Long = 0,
    val artists: Int = 0,
)
