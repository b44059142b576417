package com.lannevex.app.ui

import com.lannevex.app.api.SubsonicClient

/**
 * Cover-Helfer der Oberfläche: baut Subsonic-Cover-URLs (getCoverArt.view) mit den Zugangsdaten,
 * die AppNavigation per [configure] setzt.
 */
object CoverArt {
    @Volatile private var client: SubsonicClient? = null
    @Volatile private var key: Triple<String, String, String>? = null

    /** Setzt Server und Zugangsdaten; gleiche Werte bauen keinen neuen Client. */
    fun configure(baseUrl: String, username: String, password: String) {
        val k = Triple(baseUrl, username, password)
        if (k == key) return
        client = SubsonicClient(baseUrl, username, password)
        key = k
    }

    /** Cover-URL für [id] in [size] Pixeln; null ohne Id oder vor [configure]. */
    fun url(id: String?, size: Int = 300): String? = id?.let { client?.coverArtUrl(it, size) }
}
