/*
 * Suspending identity function that returns the given item unchanged.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.ItunesItem

internal suspend fun unchangedItem(item: ItunesItem) = item
