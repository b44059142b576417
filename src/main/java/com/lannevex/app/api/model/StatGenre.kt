/*
 * Serializable play count for one genre; a missing name decodes as null and missing plays as zero.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StatGenre(val name: String? = null, val plays: Int = 0)
