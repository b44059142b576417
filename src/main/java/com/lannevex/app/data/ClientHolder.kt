package com.lannevex.app.data

import com.lannevex.app.api.SubsonicClient

/**
 * Hält einen SubsonicClient für die aktuellen Zugangsdaten; andere Zugangsdaten oder
 * [invalidate] bauen ihn neu.
 */
object ClientHolder {
    private var creds: PrefsStore.Credentials? = null
    private var client: SubsonicClient? = null

    /** Client für [creds]; ohne gültige Zugangsdaten eine IllegalStateException. */
    @Synchronized
    fun get(creds: PrefsStore.Credentials?): SubsonicClient {
        check(creds != null && creds.isValid) { "Nicht angemeldet" }
        client?.takeIf { this.creds == creds }?.let { return it }
        client?.close()
        this.creds = creds
        return SubsonicClient(creds.serverUrl, creds.username, creds.password).also { client = it }
    }

    /** Verwirft den gehaltenen Client. */
    @Synchronized
    fun invalidate() {
        client?.close()
        client = null
        creds = null
    }
}
