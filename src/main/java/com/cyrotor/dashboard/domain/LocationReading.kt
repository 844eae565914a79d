package com.cyrotor.dashboard.domain

/**
 * One raw location callback. timestampMillis is on the elapsedRealtime clock; speed and speed
 * accuracy are null when the provider did not measure them.
 */
data class LocationReading(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val speedMetersPerSecond: Float?,
    val speedAccuracyMetersPerSecond: Float?,
    val timestampMillis: Long,
    val source: String
) {
    /** At most 5 s old, not from the future, and with an accuracy of 100 m or better. */
    fun freshPosition(now: Long): Boolean =
        now - timestampMillis in 0..FRESH_MS && accuracyMeters != null && accuracyMeters.isFinite() &&
            accuracyMeters in 0f..USABLE_ACCURACY_M

    /**
     * A fix that may drive the trip: fresh, within 30 m, with a speed measured by a satellite
     * provider (not "network") whose accuracy, when reported, is within 3 m/s.
     */
    fun drivingFix(now: Long): Fix? {
        if (!freshPosition(now) || accuracyMeters!! > DRIVING_ACCURACY_M) return null
        val speed = speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0f } ?: return null
        if (source == "network") return null
        if (speedAccuracyMetersPerSecond != null && speedAccuracyMetersPerSecond > SPEED_ACCURACY_MPS) return null
        return Fix(latitude, longitude, speed * 3.6, accuracyMeters, timestampMillis)
    }

    private companion object {
        const val FRESH_MS = 5_000L
        const val USABLE_ACCURACY_M = 100f
        const val DRIVING_ACCURACY_M = 30f
        const val SPEED_ACCURACY_MPS = 3f
    }
}
