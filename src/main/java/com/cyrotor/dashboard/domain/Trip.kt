/*
 * Holds the current trip's distance, time and flags; averageKmh is km per hour, or null without a
 * trip, time or distance.
 */
package com.cyrotor.dashboard.domain

data class Trip(
    val distanceKm: Double = 0.0,
    val elapsedMs: Long = 0L,
    val active: Boolean = false,
    val exists: Boolean = false,
    val partial: Boolean = false
) {
    val averageKmh: Double?
        get() {
            return if (!exists || elapsedMs <= 0L || distanceKm <= 0.0) null else distanceKm / (elapsedMs / 3_600_000.0)
        }
}
