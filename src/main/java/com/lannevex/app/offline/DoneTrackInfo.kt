/*
 * Pairs a finished song's id with its local audio path and optional cover fields.
 */
package com.lannevex.app.offline

data class DoneTrackInfo(
  val songId: String,
  val localPath: String,
  val coverArt: String?,
  val coverPath: String?
)
