package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/** Eine Battle-Kategorie mit beiden Texten und dem Sieger (null, solange keiner gesetzt ist). */
@Serializable
data class BattleKategorie(
    val key: String = "",
    val label: String = "",
    val textA: String = "",
    val textB: String = "",
    val sieger: String? = null
)
