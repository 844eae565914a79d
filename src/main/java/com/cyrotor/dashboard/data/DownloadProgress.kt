package com.cyrotor.dashboard.data

/**
 * One poll of a download; totalBytes stays -1 while the size is unknown.
 */
data class DownloadProgress(
    val stage: MapDownloadStage,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = -1,
    val message: String = "",
)
