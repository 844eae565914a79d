/*
 * Holds a restored trip, its optional stop time and its optional completed record.
 */
package com.cyrotor.dashboard.domain

data class RecoveredTrip(val trip: Trip, val stoppedMs: Long?, val completed: TripRecord?)
