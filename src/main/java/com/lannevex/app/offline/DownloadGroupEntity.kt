package com.lannevex.app.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A download batch: a song, album, playlist or favorites. */
@Entity(tableName = "download_groups")
data class DownloadGroupEntity(
  @PrimaryKey val groupId: String,
  val type: GroupType,
  val sourceId: String,
  val name: String,
  val coverArt: String?,
  val totalTracks: Int = 0,
  val downloadedTracks: Int = 0,
  val createdAt: Long = System.currentTimeMillis()
)
