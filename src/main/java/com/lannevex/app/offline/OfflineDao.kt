/*
 * Room data access for the offline store: downloaded track rows, download groups and the
 * group_track_xref table that links groups and songs many-to-many. Writes are suspend functions,
 * while the Flow queries re-emit whenever Room sees their tables change, so screens can follow
 * progress without polling. Track rows carry a state and progress that updateState changes and
 * markDone completes. Group counters are either set directly or recomputed from track states by
 * fortschrittNeuBerechnen. Joins through group_track_xref are inner joins, so a linked song
 * without a track row drops out of their results.
 */
package com.lannevex.app.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDao {

    // ── Tracks ───────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: DownloadedTrackEntity)

    /**
     * IGNORE leaves an existing conflicting row untouched, whereas insertTrack's REPLACE
     * overwrites its whole row, including state, progress and paths.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTrackIfAbsent(track: DownloadedTrackEntity)

    /**
     * Returns null when no row has this songId.
     */
    @Query("SELECT * FROM downloaded_tracks WHERE songId = :songId")
    suspend fun getTrackById(songId: String): DownloadedTrackEntity?

    @Query("SELECT * FROM downloaded_tracks WHERE songId = :songId")
    fun trackFlow(songId: String): Flow<DownloadedTrackEntity?>

    /**
     * Projects only the four columns DoneTrackInfo maps, so this flow does not load full
     * entities.
     */
    @Query("SELECT songId, localPath, coverArt, coverPath FROM downloaded_tracks WHERE state = 'DONE'")
    fun doneTracksFlow(): Flow<List<DoneTrackInfo>>

    /**
     * Newest first by downloadedAt, which markDone sets to the completion time.
     */
    @Query("SELECT * FROM downloaded_tracks ORDER BY downloadedAt DESC")
    fun allTracksFlow(): Flow<List<DownloadedTrackEntity>>

    /**
     * When the song has no row this updates nothing; it does not insert one.
     */
    @Query("UPDATE downloaded_tracks SET state = :state, progress = :progress WHERE songId = :songId")
    suspend fun updateState(songId: String, state: DownloadState, progress: Float)

    /**
     * State, paths, time and progress 1.0 change in one statement, so observers never see DONE
     * paired with partial progress.
     */
    @Query("UPDATE downloaded_tracks SET state = 'DONE', localPath = :localPath, coverPath = :coverPath, downloadedAt = :at, progress = 1.0 WHERE songId = :songId")
    suspend fun markDone(songId: String, localPath: String, coverPath: String?, at: Long)

    /**
     * Only the track row is deleted; this statement leaves its group_track_xref links in place.
     */
    @Query("DELETE FROM downloaded_tracks WHERE songId = :songId")
    suspend fun deleteTrackById(songId: String)

    /**
     * Matches any row with this cover id and a stored cover file, whatever its state; with several
     * matches, which path comes back is undefined because there is no ORDER BY.
     */
    @Query("SELECT coverPath FROM downloaded_tracks WHERE coverArt = :coverArtId AND coverPath IS NOT NULL LIMIT 1")
    suspend fun localCoverPathByCoverArt(coverArtId: String): String?

    // ── Groups ───────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: DownloadGroupEntity)

    @Query("SELECT * FROM download_groups WHERE groupId = :groupId")
    suspend fun getGroup(groupId: String): DownloadGroupEntity?

    @Query("SELECT * FROM download_groups ORDER BY createdAt DESC")
    fun allGroupsFlow(): Flow<List<DownloadGroupEntity>>

    /**
     * Stores the given count as is, whereas fortschrittNeuBerechnen derives it from track states.
     */
    @Query("UPDATE download_groups SET downloadedTracks = :count WHERE groupId = :groupId")
    suspend fun updateGroupProgress(groupId: String, count: Int)

    @Query("UPDATE download_groups SET totalTracks = :total WHERE groupId = :groupId")
    suspend fun updateGroupTotal(groupId: String, total: Int)

    /**
     * Only the group row is deleted; its cross-refs are not touched by this statement.
     */
    @Query("DELETE FROM download_groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    /**
     * Number of groups linking this song, 0 when none do.
     */
    @Query("SELECT COUNT(*) FROM group_track_xref WHERE songId = :songId")
    suspend fun groupCountForSong(songId: String): Int

    /**
     * Number of DONE tracks that use this cover id.
     */
    @Query("SELECT COUNT(*) FROM downloaded_tracks WHERE coverArt = :coverArtId AND state = 'DONE'")
    suspend fun titelMitCover(coverArtId: String): Int

    /**
     * Number of the group's songs that are not DONE; a group whose songs have no
     * downloaded_tracks row counts as having none open.
     */
    @Query("SELECT COUNT(*) FROM group_track_xref x JOIN downloaded_tracks t ON t.songId = x.songId WHERE x.groupId = :groupId AND t.state != 'DONE'")
    suspend fun offeneTitel(groupId: String): Int

    @Query("SELECT songId FROM group_track_xref WHERE groupId = :groupId")
    suspend fun songIdsForGroup(groupId: String): List<String>

    /**
     * Returns the state column as stored text, or null when the song has no row.
     */
    @Query("SELECT state FROM downloaded_tracks WHERE songId = :songId")
    suspend fun getTrackStateRaw(songId: String): String?

    @Query("""
        SELECT g.* FROM download_groups g
        JOIN group_track_xref x ON x.groupId = g.groupId
        JOIN downloaded_tracks t ON t.songId = x.songId
        WHERE (t.state = 'FAILED' OR t.state = 'QUEUED')
        AND g.groupId NOT IN (
            SELECT groupId FROM group_track_xref r
            JOIN downloaded_tracks dt ON dt.songId = r.songId
            WHERE dt.state = 'DOWNLOADING'
        )
        GROUP BY g.groupId
    """)
    /**
     * Each group appears once because of GROUP BY, and only if it has a FAILED or QUEUED track and
     * no DOWNLOADING track. Example: tracks DONE and FAILED qualify the group; DONE, FAILED and
     * DOWNLOADING do not.
     */
    suspend fun incompleteGroups(): List<DownloadGroupEntity>

    // Berechnet downloadedTracks für alle Gruppen direkt in SQL.
    @Query("UPDATE download_groups SET downloadedTracks = (SELECT COUNT(*) FROM group_track_xref x JOIN downloaded_tracks t ON t.songId = x.songId WHERE x.groupId = download_groups.groupId AND t.state = 'DONE')")
    suspend fun fortschrittNeuBerechnen()

    // ── Cross-Refs ───────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCrossRef(ref: GroupTrackCrossRef)

    /**
     * No ORDER BY, so row order is left to SQLite.
     */
    @Query("SELECT t.* FROM downloaded_tracks t JOIN group_track_xref x ON t.songId = x.songId WHERE x.groupId = :groupId")
    suspend fun tracksForGroup(groupId: String): List<DownloadedTrackEntity>

    @Query("SELECT t.* FROM downloaded_tracks t JOIN group_track_xref x ON t.songId = x.songId WHERE x.groupId = :groupId")
    fun tracksForGroupFlow(groupId: String): Flow<List<DownloadedTrackEntity>>

    /**
     * Unlinks the song from this one group only; the track row stays.
     */
    @Query("DELETE FROM group_track_xref WHERE groupId = :groupId AND songId = :songId")
    suspend fun removeCrossRef(groupId: String, songId: String)
}
