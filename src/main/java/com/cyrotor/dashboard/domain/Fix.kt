package com.cyrotor.dashboard.domain

/**
 * One accepted position; gpsTimeMs is on the elapsedRealtime clock.
 */
data class Fix(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double,
    val accuracyMeters: Float,
    val gpsTimeMs: Long
)
