/*
 * Stores one finished trip; id and completedAt default to creation time.
 */
package com.cyrotor.dashboard.domain

data class TripRecord(
    val id: Long = System.currentTimeMillis(),
    val distanceKm: Double,
    val durationMs: Long,
    val averageKmh: Double,
    val completedAt: Long = System.currentTimeMillis()
)
