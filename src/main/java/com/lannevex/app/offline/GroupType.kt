/*
 * Kinds of download group, saved in Room by constant name.
 */
package com.lannevex.app.offline

enum class GroupType { SONG, ALBUM, PLAYLIST, FAVORITES }
