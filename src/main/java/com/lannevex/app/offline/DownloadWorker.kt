package com.lannevex.app.offline

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.lannevex.app.api.SubsonicClient
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.getApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Lädt alle noch offenen Titel einer Gruppe herunter.
 *
 * Erledigte Titel markiert der Worker als DONE und fängt bei einem
 * Neustart genau dort an, wo er aufgehört hat.
 */
class DownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    private val offlineRepo = applicationContext.getApp().offlineRepository

    override suspend fun doWork(): ListenableWorker.Result {
        val groupId = inputData.getString(EXTRA_GROUP_ID) ?: return Result.failure()
        val group = offlineRepo.getGroup(groupId) ?: return Result.failure()
        val songIds = offlineRepo.songIdsForGroup(groupId)
        // An empty group counts as finished.
        if (songIds.isEmpty()) return Result.success()

        val prefs = PrefsStore(applicationContext)
        val creds = prefs.credentials.first()
        // Invalid credentials end the work as failure with no retry, because retrying cannot help.
        if (!creds.isValid) return Result.failure()
        val apiService = SubsonicClient(creds.serverUrl, creds.username, creds.password)

        var laufFertig = 0
        val dao = OfflineDatabase.get(applicationContext).offlineDao()

        var gestoppt = false
        return try {
            for (songId in songIds) {
                // Stopping is only checked between tracks, so the current track always runs to the
                // end or fails first.
                if (isStopped) {
                    gestoppt = true
                    break
                }

                // Titel schon geladen (z.B. als Teil einer anderen Gruppe) → zählt sofort mit.
                if (offlineRepo.getTrackState(songId) == DownloadState.DONE) {
                    laufFertig++
                    continue
                }

                // A song without a track row is skipped without any state change and is not
                // counted.
                val track = offlineRepo.getTrack(songId) ?: continue
                dao.updateState(songId, DownloadState.DOWNLOADING, 0f)

                // A null or blank suffix falls back to "mp3" for the file name.
                val suffix = track.suffix?.takeIf { it.isNotBlank() } ?: "mp3"
                val audioFile = offlineRepo.audioFile(songId, suffix)

                try {
                    streamToFile(apiService.streamUrl(songId), audioFile)

                    // Cover: vorhandenes lokales Cover nutzen, sonst laden – ein Fehler dabei ist nicht fatal.
                    var coverPath: String? = null
                    track.coverArt?.let { coverId ->
                        val lokal = offlineRepo.localCoverPath(coverId)
                        if (lokal != null && File(lokal).exists()) {
                            coverPath = lokal
                        } else {
                            val coverFile = offlineRepo.coverFile(coverId)
                            // A failed cover download is swallowed. streamToFile deletes its tmp
                            // on failure, so coverFile exists here only if it was already present
                            // or has just been fully written.
                            runCatching { streamToFile(apiService.coverArtUrl(coverId, 512), coverFile) }
                            if (coverFile.exists()) coverPath = coverFile.absolutePath
                        }
                    }

                    offlineRepo.markDone(songId, audioFile.absolutePath, coverPath)
                    laufFertig++
                } catch (e: Exception) {
                    Log.e(TAG, "Titel $songId fehlgeschlagen", e)
                    // Removes any earlier or partial audio file so a FAILED track leaves nothing
                    // on disk.
                    audioFile.delete()
                    offlineRepo.markFailed(songId)
                }

                // Written after every attempted track, failures included. laufFertig counts only
                // DONE tracks, e.g. 3 done and 1 failed stores 3.
                dao.updateGroupProgress(groupId, laufFertig)
            }

            if (gestoppt) {
                // Der Lauf wurde vom System beendet – Fortschritt sichern.
                dao.updateGroupProgress(groupId, laufFertig)
            }

            // Offene (= fehlgeschlagene) Titel entscheiden, ob die Gruppe
            // fertig ist oder ein weiterer Versuch sinnvoll ist.
            val offen = dao.offeneTitel(groupId)
            when {
                gestoppt -> {
                    Log.i(TAG, "Gestoppt bei $laufFertig/${songIds.size} — fordere naechsten Lauf an")
                    Result.retry()
                }
                offen == 0 -> {
                    Log.i(TAG, "Gruppe $groupId vollstaendig (${songIds.size} Titel)")
                    Result.success()
                }
                // runAttemptCount is 0 on the first run, so retries are requested while it is 0
                // through 19.
                runAttemptCount < MAX_VERSUCHE -> {
                    Log.i(TAG, "$offen Titel offen (Versuch ${runAttemptCount}) — noch ein Lauf")
                    Result.retry()
                }
                else -> {
                    // Nach zu vielen Läufen gilt der Rest als endgültig fehlgeschlagen;
                    // die Gruppe wird trotzdem als erledigt gemeldet.
                    Log.w(TAG, "$offen Titel bleiben offen — nach $runAttemptCount Versuchen aufgegeben")
                    Result.success()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lauf fuer Gruppe $groupId abgebrochen", e)
            // Any exception outside a single track, such as a database error, is retried until
            // MAX_VERSUCHE runs have been used. After that, the work ends as failure instead of
            // success.
            if (runAttemptCount < MAX_VERSUCHE) Result.retry() else Result.failure()
        }
    }

    /**
     * Lädt eine URL direkt in eine Datei. In eine temporäre Datei, erst bei
     * Erfolg umbenannt – so bleibt nie ein halbfertiges Stück als „fertig“ liegen.
     */
    private suspend fun streamToFile(url: String, dest: File): Unit = withContext(Dispatchers.IO) {
        val tmp = File(dest.absolutePath + ".tmp")
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Allows 30 s to connect and 120 s between reads.
            conn.connectTimeout = 30_000
            conn.readTimeout = 120_000
            conn.connect()
            // Any non-2xx response, including redirects that were not followed, throws before any
            // bytes are written. The catch below then removes tmp.
            if (conn.responseCode !in 200..299) {
                throw Exception("HTTP ${conn.responseCode} for ${dest.name}")
            }
            conn.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(32_768)
                    while (true) {
                        // read returns -1 at end of stream. With a non-empty buffer it never
                        // returns 0.
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                    }
                }
            }
            // renameTo can return false, for example across file systems. Copying and then
            // deleting gives the same end result: dest exists only after a complete transfer.
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
    }

    companion object {
        private const val TAG = "DownloadWorker"

        /** Wie viele Läufe eine Gruppe insgesamt bekommt, bis der Rest als endgültig fehlgeschlagen gilt. */
        private const val MAX_VERSUCHE = 20

        const val EXTRA_GROUP_ID = "group_id"
    }
}
