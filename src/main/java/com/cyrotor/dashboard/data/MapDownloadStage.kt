/*
 * The stages a map download moves through, from idle to failed.
 */
package com.cyrotor.dashboard.data

enum class MapDownloadStage { IDLE, DOWNLOADING, WAITING, READY, INSTALLING, FAILED }
