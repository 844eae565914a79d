/*
 * Contract for queuing a map download, polling it by id and removing it.
 */
package com.cyrotor.dashboard.data

import android.net.Uri

interface MapDownloadBackend {
    fun enqueue(choice: MapDownloadChoice): Long
    fun progress(id: Long): DownloadProgress
    fun uri(id: Long): Uri?
    fun remove(id: Long)
}
