package com.lannevex.app.player

import com.lannevex.app.data.PrefsStore

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each emitted set of credentials to the repository.
 */
class CredentialsCollector(private val service: MusicService) : FlowCollector<PrefsStore.Credentials> {
    override suspend fun emit(value: PrefsStore.Credentials) {
        // Each emission overwrites the repository's last credentials; no filtering or
        // deduplication happens here.
        service.repo.setLastCredentials(value)
    }
}
