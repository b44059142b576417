/*
 * Serializable record of plays and seconds for one bucket label; any absent field decodes as an
 * empty string or zero.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StatBucket(val bucket: String = "", val plays: Int = 0, val seconds: Long = 0)
