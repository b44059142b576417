/*
 * Selects between the LIBRARY and GLOBAL explore views.
 */
package com.lannevex.app.viewmodel

enum class ExploreTab { LIBRARY, GLOBAL }
