/*
 * Holds an optional category term for kotlinx.serialization; an absent term decodes as null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ItunesCategoryAttributes(
    val term: String? = null
)
