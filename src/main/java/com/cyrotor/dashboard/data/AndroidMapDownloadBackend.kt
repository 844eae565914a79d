/*
 * Downloads map files through Android's DownloadManager and reports their state through the
 * MapDownloadBackend interface. The id that enqueue returns is the system download id, which
 * callers pass back to progress, uri and remove. Each progress call queries that id and maps the
 * system status and reason columns to a MapDownloadStage, byte counts and a user message. The only
 * state kept is the manager handle.
 */
package com.cyrotor.dashboard.data

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import java.util.UUID

class AndroidMapDownloadBackend(private val context: Context) : MapDownloadBackend {
    private val manager = context.getSystemService(DownloadManager::class.java)

    override fun enqueue(choice: MapDownloadChoice): Long {
        // Each file lands in the app's external Downloads folder as id-UUID.map, so repeated
        // downloads of one choice get distinct file names.
        val request = DownloadManager.Request(Uri.parse(choice.url))
            .setTitle("AstroCar · ${choice.name}")
            .setDescription("Mapsforge · OpenStreetMap")
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "${choice.id}-${UUID.randomUUID()}.map",
            )
        return manager.enqueue(request)
    }

    override fun progress(id: Long): DownloadProgress = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
        if (!cursor.moveToFirst()) {
            return@use DownloadProgress(MapDownloadStage.FAILED, message = "Download file missing. Retry download.")
        }
        val status = cursor.columnLong(DownloadManager.COLUMN_STATUS).toInt()
        val reason = cursor.columnLong(DownloadManager.COLUMN_REASON).toInt()
        val stage = when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> MapDownloadStage.READY
            DownloadManager.STATUS_FAILED -> MapDownloadStage.FAILED
            // Paused and pending both show as WAITING, while running and any other status fall to
            // DOWNLOADING.
            DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING -> MapDownloadStage.WAITING
            else -> MapDownloadStage.DOWNLOADING
        }
        DownloadProgress(
            stage = stage,
            downloadedBytes = cursor.columnLong(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
            totalBytes = cursor.columnLong(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
            message = when {
                stage == MapDownloadStage.WAITING -> "Waiting for network / Android download service"
                reason == DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Not enough storage"
                stage == MapDownloadStage.FAILED -> "Download failed. Check internet and storage, then retry."
                else -> ""
            },
        )
    }

    override fun uri(id: Long): Uri? = manager.getUriForDownloadedFile(id)

    override fun remove(id: Long) {
        manager.remove(id)
    }

    private fun Cursor.columnLong(column: String): Long = getLong(getColumnIndexOrThrow(column))
}
