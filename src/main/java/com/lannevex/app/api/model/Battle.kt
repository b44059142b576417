package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/** Ein Battle mit seinen Kategorien und den Punkten beider Seiten. */
@Serializable
data class Battle(
    val kategorien: List<BattleKategorie> = emptyList(),
    val punkteA: Int = 0,
    val punkteB: Int = 0
)
