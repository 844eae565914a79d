/*
 * Holds a named place with its province and latitude/longitude pair.
 */
package com.cyrotor.dashboard.domain

data class CityCoordinate(val name: String, val province: String, val latitude: Double, val longitude: Double)
