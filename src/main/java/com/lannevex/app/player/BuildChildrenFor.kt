package com.lannevex.app.player

import androidx.media3.common.MediaItem

import com.google.common.collect.ImmutableList

/** Exposed for the callback's onGetChildren lookup path. */
suspend fun MusicService.buildChildrenFor(parentId: String): ImmutableList<MediaItem> =
    buildChildren(parentId)
