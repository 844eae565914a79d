/*
 * Builds the list of playable device tracks: the custom tracks come first, then the audio rows of
 * each external MediaStore volume. One seen set of URI strings covers both phases, so the first
 * entry for a URI wins and later copies are dropped. Without audio permission, only the custom
 * tracks are returned.
 */
package com.cyrotor.dashboard.data

import android.content.ContentUris
import android.os.Build
import android.provider.MediaStore

import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Collects the custom tracks plus the audio files of every external MediaStore volume,
 * skipping clips shorter than three seconds and URIs that were already added.
 */
internal fun MediaRepository.collectFoundTracks(): List<DeviceTrack> {
    val out = ArrayList<DeviceTrack>()
    // Keyed by the URI string. Its add returns false for a repeat, and that is the only test for
    // duplicates.
    val seen = LinkedHashSet<String>()
    for (track in customTracks) {
        if (seen.add(track.uri.toString())) out.add(track)
    }
    if (!hasAudioPermission()) return out
    // If listing the volume names throws, the query falls back to the single primary external URI
    // instead of searching nothing.
    val volumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching {
            MediaStore.getExternalVolumeNames(context).map { MediaStore.Audio.Media.getContentUri(it) }
        }.getOrElse { listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) }
    } else {
        listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
    }
    val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.DATE_MODIFIED,
    )
    for (volumeUri in volumes) {
        // A failing query, or a missing _ID column, ends only this volume, and any rows already
        // added from it stay in the list.
        runCatching {
            context.contentResolver.query(volumeUri, projection, null, null, "${MediaStore.Audio.Media.TITLE} ASC")?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                // The remaining columns are optional: an index of -1 or a null value falls back to
                // 0 or an empty string below.
                val titleCol = c.getColumnIndex(MediaStore.Audio.Media.TITLE)
                val artistCol = c.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                val durCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val nameCol = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val addedCol = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val modifiedCol = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val durMs = if (durCol >= 0 && !c.isNull(durCol)) c.getLong(durCol) else 0L
                    // Skips only known short clips: 2500 ms is skipped, while 3000 ms and 0
                    // (missing or null duration) are kept.
                    if (durMs in 1 until 3_000) continue
                    val displayName = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else ""
                    val rawTitle = if (titleCol >= 0 && !c.isNull(titleCol)) c.getString(titleCol) else ""
                    // Title fallback: a blank title with "song.mp3" gives "song", and blank both
                    // ways gives "Track #42".
                    val title = rawTitle.takeIf { it.isNotBlank() }
                        ?: displayName.substringBeforeLast(".").takeIf { it.isNotBlank() }
                        ?: "Track #$id"
                    val artistSrc = if (artistCol >= 0 && !c.isNull(artistCol)) c.getString(artistCol) else ""
                    val artist = if (artistSrc.isBlank() || artistSrc == "<unknown>") "Musik Perangkat" else artistSrc
                    val added = if (addedCol >= 0 && !c.isNull(addedCol)) c.getLong(addedCol) else 0L
                    val modified = if (modifiedCol >= 0 && !c.isNull(modifiedCol)) c.getLong(modifiedCol) else 0L
                    // Takes the largest of the three values, e.g. added 100, modified 200, id 5
                    // gives 200.
                    val rankSec = maxOf(added, modified, id)
                    // Built from the row's own volume URI, so the same id on two volumes gives two
                    // distinct URIs.
                    val trackUri = ContentUris.withAppendedId(volumeUri, id)
                    if (seen.add(trackUri.toString())) {
                        out.add(DeviceTrack(id, title, artist, durMs.coerceAtLeast(0L), trackUri, rankSec))
                    }
                }
            }
        }
    }
    return out
}
