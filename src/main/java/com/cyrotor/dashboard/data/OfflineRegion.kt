/*
 * Describes one stored offline map region.
 */
package com.cyrotor.dashboard.data

import kotlin.math.abs

data class OfflineRegion(
    val path: String,
    val name: String,
    val bytes: Long,
    val zoomLevels: List<Int>,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val attribution: String,
    val vectorPaths: List<String> = emptyList()
) {
    /**
     * Picks the level closest to 15, and a tie keeps the earlier entry, so [12, 14, 16] gives 14.
     */
    val zoom: Int get() = zoomLevels.minByOrNull { abs(it - 15) } ?: zoomLevels.first()
}
