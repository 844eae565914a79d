package com.cyrotor.dashboard.data

/**
 * One downloadable region; [url] is the Mapsforge vector map of the region with that id.
 */
data class MapDownloadChoice(val id: String, val name: String) {
    val url: String get() = "https://download.mapsforge.org/maps/v5/asia/indonesia/$id.map"
}
