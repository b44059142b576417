package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.CompareResult
import com.lannevex.app.api.model.ScrobbleUser

/** Vergleichspartner-Auswahl + Ergebnis des Vergleichs. */
data class CompareUiState(
    val loading: Boolean = true,
    val configured: Boolean = true,
    val error: String? = null,
    val me: String = "",
    val users: List<ScrobbleUser> = emptyList(),
    val partner: String? = null,
    val result: CompareResult? = null,
)
