/*
 * Wraps one book search hit's library item, which defaults to an empty item when the field is
 * absent.
 */
package com.lannevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AbsSearchBookResult(
    val libraryItem: AbsLibraryItem = AbsLibraryItem()
)
