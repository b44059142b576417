/*
 * Four sort orders for starred items. The enum has no behavior of its own.
 */
package com.lannevex.app.ui.screen

enum class StarredSort { NEWEST, OLDEST, AZ, BY_ARTIST }
