/*
 * Pairs a city and its province with the map download choice for it.
 */
package com.cyrotor.dashboard.data

data class CityMapChoice(
    val cityName: String,
    val province: String,
    val targetMapChoice: MapDownloadChoice
)
