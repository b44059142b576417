package com.lannevex.app.ui

/**
 * Ein Radio-Sender zum Abspielen über [com.lannevex.app.player.PlayerController.playRadioStation]:
 * [url] ist der Stream, [coverId] eine Subsonic-Cover-Id (oder null).
 */
data class RadioStation(
    val id: String,
    val name: String,
    val url: String,
    val coverId: String?,
)
