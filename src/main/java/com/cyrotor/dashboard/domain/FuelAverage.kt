package com.cyrotor.dashboard.domain

/**
 * The OBD session's average consumption in km/L: the distance driven (speed over time) over the
 * fuel burnt (fuel-rate PID over time), counted only while both are known and the car moves.
 * Null until both have been seen while driving.
 */
class FuelAverage {
    private var lastAt: Long? = null
    private var km = 0.0
    private var liters = 0.0

    /** [now] is elapsedRealtime millis; gaps longer than [MAX_STEP_MS] are not counted. */
    fun sample(now: Long, fuelRateLph: Double?, speedKmh: Double?): Double? {
        val previous = lastAt
        lastAt = now
        val driving = fuelRateLph != null && fuelRateLph.isFinite() && fuelRateLph >= 0.0 &&
            speedKmh != null && speedKmh.isFinite() && speedKmh > 0.0
        if (driving && previous != null && now - previous in 1..MAX_STEP_MS) {
            val hours = (now - previous) / 3_600_000.0
            km += speedKmh!! * hours
            liters += fuelRateLph!! * hours
        }
        return if (km > 0.0 && liters > 0.0) km / liters else null
    }

    private companion object {
        const val MAX_STEP_MS = 10_000L
    }
}
