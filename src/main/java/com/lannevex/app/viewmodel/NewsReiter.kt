/*
 * Declares a two-constant enum, RELEASES and KONZERTE, with no extra state or behaviour.
 */
package com.lannevex.app.viewmodel

enum class NewsReiter { RELEASES, KONZERTE }
