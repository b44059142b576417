/*
 * Serializable play count keyed by hour; either field decodes as zero when absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StatHour(val hour: Int = 0, val plays: Int = 0)
