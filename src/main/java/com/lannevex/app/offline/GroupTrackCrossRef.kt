/*
 * Joins download groups to songs many-to-many; the composite key blocks duplicate pairs, and both
 * columns are indexed for lookups in either direction.
 */
package com.lannevex.app.offline

import androidx.room.Entity
import androidx.room.Index

/** Many track ↔ many group. */
@Entity(
  tableName = "group_track_xref",
  primaryKeys = ["groupId","songId"],
  indices = [Index("groupId"), Index("songId")]
)
data class GroupTrackCrossRef(
  val groupId: String,
  val songId: String
)
