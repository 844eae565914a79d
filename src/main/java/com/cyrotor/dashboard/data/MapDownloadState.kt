/*
 * Snapshot of one map download; by default it is idle, with id and total both set to -1.
 */
package com.cyrotor.dashboard.data

data class MapDownloadState(
    val id: Long = -1L,
    val choice: MapDownloadChoice? = null,
    val stage: MapDownloadStage = MapDownloadStage.IDLE,
    val bytes: Long = 0,
    val total: Long = -1,
    val canInstall: Boolean = false,
    val message: String = "",
)
