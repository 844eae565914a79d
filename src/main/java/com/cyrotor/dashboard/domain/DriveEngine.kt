package com.cyrotor.dashboard.domain

/**
 * What the cards show: the current (or last) trip, the engine's latest accepted fix, and the trip
 * record filed by this very step, if any.
 */
data class DriveState(
    val trip: Trip = Trip(),
    val fix: Fix? = null,
    val completedTrip: TripRecord? = null
)

/**
 * Turns accepted GPS fixes and clock ticks into a trip. All times are elapsedRealtime millis.
 *
 * A trip starts with GPS movement, adds the distance between consecutive moving fixes, and runs
 * its timer on every tick. A fix gap of more than [GAP_MS] marks the trip partial and adds no
 * distance across it. After [PARKING_MS] stopped (an OBD motion context counts as moving), the
 * trip is filed without the stop and the card keeps showing it as the last trip.
 */
class DriveEngine(
    trip: Trip = Trip(),
    stoppedMs: Long? = null,
    nowElapsed: Long = 0L
) {
    private var trip = trip
    private var lastTickAt = nowElapsed
    private var stoppedSince: Long? = if (trip.active) stoppedMs?.let { nowElapsed - it } else null
    private var lastFix: Fix? = null
    private var lastFixAt: Long = nowElapsed
    private var fix: Fix? = null

    fun accept(fix: Fix): DriveState {
        val now = maxOf(fix.gpsTimeMs, lastTickAt)
        advance(now)
        val completed = fileIfParked(now)
        val moving = fix.speedKmh >= MOVING_KMH
        val previous = lastFix
        if (!trip.active) {
            if (moving) {
                trip = Trip(active = true, exists = true)
                stoppedSince = null
            }
        } else {
            val gap = previous == null || fix.gpsTimeMs - previous.gpsTimeMs > GAP_MS
            if (gap) {
                trip = trip.copy(partial = true)
            } else if (moving) {
                val km = distanceMeters(previous!!.latitude, previous.longitude, fix.latitude, fix.longitude) / 1000.0
                trip = trip.copy(distanceKm = trip.distanceKm + km)
            }
            stoppedSince = if (moving) null else stoppedSince ?: now
        }
        lastFix = fix
        lastFixAt = now
        this.fix = fix
        return DriveState(trip, fix, completed)
    }

    fun tick(now: Long, motionContext: Boolean = false): DriveState {
        advance(now)
        if (trip.active) {
            if (motionContext) {
                stoppedSince = null
            } else if (stoppedSince == null && now - lastFixAt > GAP_MS) {
                // No fix for a while: treated as standing since the last one.
                stoppedSince = lastFixAt
            }
        }
        val completed = fileIfParked(now)
        return DriveState(trip, fix, completed)
    }

    /** Drops the engine's fix until the next accepted one. */
    fun invalidateMap() {
        fix = null
    }

    /** How long the active trip has been stopped, or null when it is moving or not active. */
    fun stoppedDuration(now: Long): Long? = stoppedSince?.takeIf { trip.active }?.let { (now - it).coerceAtLeast(0L) }

    private fun advance(now: Long) {
        val delta = now - lastTickAt
        if (delta > 0 && trip.active) trip = trip.copy(elapsedMs = trip.elapsedMs + delta)
        if (delta > 0) lastTickAt = now
    }

    private fun fileIfParked(now: Long): TripRecord? {
        val since = stoppedSince ?: return null
        if (!trip.active || now - since < PARKING_MS) return null
        val stop = now - since
        val durationMs = (trip.elapsedMs - stop).coerceAtLeast(0L)
        trip = trip.copy(active = false, elapsedMs = durationMs)
        stoppedSince = null
        lastFix = null
        if (trip.distanceKm <= 0.0) return null
        return TripRecord(
            distanceKm = trip.distanceKm,
            durationMs = durationMs,
            averageKmh = trip.averageKmh ?: 0.0,
            completedAt = System.currentTimeMillis() - stop
        )
    }

    companion object {
        const val MOVING_KMH = 4.0
        const val GAP_MS = 10_000L
        const val PARKING_MS = 15L * 60L * 1000L
    }
}
