/*
 * Serializable holder for one url string; it has no default, so decoding fails without that field.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ResolveRequest(val url: String)
