/*
 * Lists the three album orderings NEWEST, OLDEST and AZ.
 */
package com.lannevex.app.viewmodel

enum class AlbumSort { NEWEST, OLDEST, AZ }
