/*
 * Fixed set of four library tabs, in declaration order.
 */
package com.lannevex.app.viewmodel

enum class LibraryTab { PLAYLISTS, OFFLINE, ALBUMS, ARTISTS }
