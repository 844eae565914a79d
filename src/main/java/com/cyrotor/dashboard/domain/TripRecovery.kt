package com.cyrotor.dashboard.domain

/**
 * Re-anchors a recording trip that was persisted before the process died.
 *
 * An inactive trip is returned unchanged. For an active trip, the time since the
 * last persist ([savedAt]) is added to the open stop ([stoppedMs]). If that total
 * stays under 15 minutes, the trip continues: both the trip timer and the open
 * stop are advanced by the gap. Otherwise the trip is filed as it was when last
 * saved (without the open stop) and replaced by a reset trip.
 */
fun recoverTrip(
    saved: Trip,
    stoppedMs: Long?,
    savedAt: Long,
    now: Long
): RecoveredTrip {
    if (!saved.active) return RecoveredTrip(saved, null, null)

    // A clock that stepped backward gives a zero gap, never a negative one.
    val gapMs = (now - savedAt).coerceAtLeast(0L)
    val stoppedTotalMs = (stoppedMs ?: 0L) + gapMs
    // A savedAt of 0 or less never continues. The limit is 900,000 ms, so a 600,000 ms stop plus a
    // 200,000 ms gap gives 800,000 and continues.
    val plausibleContinuation = savedAt > 0L && stoppedTotalMs < DriveEngine.PARKING_MS

    if (plausibleContinuation) {
        return RecoveredTrip(
            trip = saved.copy(
                elapsedMs = saved.elapsedMs + gapMs,
                // A gap over 5s of unsaved time means the process died mid-trip.
                partial = saved.partial || gapMs > 5_000L
            ),
            stoppedMs = stoppedTotalMs,
            completed = null
        )
    }

    // The open stop is left out: 1,800,000 ms elapsed with a 300,000 ms stop files 1,500,000 ms.
    val persistedTripMs = (saved.elapsedMs - (stoppedMs ?: 0L)).coerceAtLeast(0L)
    // A trip with zero distance is dropped, not filed.
    val trip = if (saved.distanceKm > 0.0) {
        TripRecord(
            distanceKm = saved.distanceKm,
            durationMs = persistedTripMs,
            averageKmh = if (persistedTripMs > 0) saved.distanceKm / (persistedTripMs / 3_600_000.0) else 0.0,
            completedAt = if (savedAt > 0L) savedAt - (stoppedMs ?: 0L) else now
        )
    } else null

    return RecoveredTrip(
        trip = Trip(),
        stoppedMs = null,
        completed = trip
    )
}
