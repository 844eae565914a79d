package com.cyrotor.dashboard.domain

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** One 256-dp slippy-map tile, placed at left/top dp inside the view. */
data class MapTile(val x: Int, val y: Int, val zoom: Int, val left: Float, val top: Float)

/**
 * The tiles that cover a view of widthDp x heightDp centred on the point, one tile = 256 dp.
 * Columns wrap around the antimeridian; rows outside the world are left out.
 */
fun mapTiles(latitude: Double, longitude: Double, widthDp: Float, heightDp: Float, zoom: Int = 17): List<MapTile> {
    val count = 1 shl zoom
    val world = 256.0 * count
    val lat = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
    val centerX = (longitude + 180.0) / 360.0 * world
    val centerY = (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * world
    val originX = centerX - widthDp / 2.0
    val originY = centerY - heightDp / 2.0
    val firstX = floor(originX / 256.0).toInt()
    val lastX = floor((originX + widthDp - 0.001) / 256.0).toInt()
    val firstY = floor(originY / 256.0).toInt()
    val lastY = floor((originY + heightDp - 0.001) / 256.0).toInt()
    val tiles = ArrayList<MapTile>()
    for (y in firstY..lastY) {
        if (y !in 0 until count) continue
        for (x in firstX..lastX) {
            tiles += MapTile(
                x = Math.floorMod(x, count),
                y = y,
                zoom = zoom,
                left = (x * 256.0 - originX).toFloat(),
                top = (y * 256.0 - originY).toFloat()
            )
        }
    }
    return tiles
}
