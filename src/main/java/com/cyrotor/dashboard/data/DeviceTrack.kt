package com.cyrotor.dashboard.data

import android.net.Uri

/**
 * One playable audio file: a MediaStore row or a file the user picked.
 */
data class DeviceTrack(
    val id: Long,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val uri: Uri,
    val addedAtSec: Long
)
