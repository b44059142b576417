/*
 * Holds a serializable comparison of two users: a match score, an optional battle, totals for each
 * user, shared artists and tracks, and artists only one side has.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing, leaving battle
 * null and the lists empty.
 */
@Serializable
data class CompareResult(
    val userA: String = "",
    val userB: String = "",
    val matchScore: Int = 0,
    val battle: Battle? = null,
    val totalsA: CompareTotals = CompareTotals(),
    val totalsB: CompareTotals = CompareTotals(),
    val sharedArtists: List<SharedArtist> = emptyList(),
    val sharedTracks: List<SharedTrack> = emptyList(),
    val onlyA: List<UniqueArtist> = emptyList(),
    val onlyB: List<UniqueArtist> = emptyList(),
)
