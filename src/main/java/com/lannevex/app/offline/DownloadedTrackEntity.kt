package com.lannevex.app.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A track that has been downloaded (or is downloading). */
@Entity(tableName = "downloaded_tracks")
data class DownloadedTrackEntity(
  @PrimaryKey val songId: String,
  val title: String,
  val artist: String?,
  val artistId: String?,
  val album: String?,
  val albumId: String?,
  val coverArt: String?,
  val track: Int?,
  val year: Int?,
  val genre: String?,
  val duration: Int?,
  val suffix: String?,
  val contentType: String?,
  val bitRate: Int?,
  val starred: String?,
  val localPath: String,              // path to local audio file
  val coverPath: String?,             // path to local cover art
  val state: DownloadState,           // QUEUED/DOWNLOADING/DONE/FAILED
  val progress: Float = 0f,
  val downloadedAt: Long = 0
)
