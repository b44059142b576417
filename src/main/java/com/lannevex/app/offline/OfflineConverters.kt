/*
 * Maps both enums to and from their constant names, so Room can store them as text.
 */
package com.lannevex.app.offline

import androidx.room.TypeConverter

class OfflineConverters {
  @TypeConverter fun fromState(v: DownloadState) = v.name
  /**
   * valueOf throws on a stored name that no longer matches a constant, so renaming a constant
   * breaks reading existing rows.
   */
  @TypeConverter fun toState(v: String) = DownloadState.valueOf(v)
  @TypeConverter fun fromType(v: GroupType) = v.name
  @TypeConverter fun toType(v: String) = GroupType.valueOf(v)
}
