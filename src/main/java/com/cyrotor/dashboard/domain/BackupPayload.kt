/*
 * Groups settings, active trip, trip records, service schedule and saved places into one value.
 */
package com.cyrotor.dashboard.domain

/**
 * Every field has a default; exportedAt is stamped with epoch milliseconds at construction.
 */
data class BackupPayload(
    val schemaVersion: Int = 1,
    val exportedAt: Long = System.currentTimeMillis(),
    val appVersion: String = "",
    val settings: com.cyrotor.dashboard.data.VehicleSettings = com.cyrotor.dashboard.data.VehicleSettings(),
    val activeTrip: Trip = Trip(),
    val allTrips: List<TripRecord> = emptyList(),
    val serviceSchedule: Map<ServiceType, ServiceItem> = emptyMap(),
    val savedPlaces: List<SavedPlace> = emptyList()
)
