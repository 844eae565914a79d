/*
 * Tests the trip engine and its helpers with fixes one second apart on a fixed longitude. The
 * cases cover starting on movement, adding distance, filing a trip after a 15-minute stop, GPS
 * gaps and OBD motion. They also cover restoring an engine or a trip after a restart, filtering
 * raw location readings and trimming the history list. DriveEngine takes fixes through accept and
 * the passing of time through tick. Each call returns the state the assertions read.
 */
package com.cyrotor.dashboard.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DriveRulesTest {
    private val minute = 60_000L

    /** About 11 m north per 0.0001° of latitude. */
    private fun fix(t: Long, lat: Double, kmh: Double) = Fix(lat, 106.8, kmh, 5f, t)

    @Test
    fun tripStartsWithMovementAddsDistanceAndFilesWithoutTheStop() {
        // The arguments are the trip, an open stop duration or null, and the time the engine was
        // built.
        val engine = DriveEngine(Trip(), null, 0L)
        // A standing first fix does not start a trip, but the first moving one does.
        assertFalse(engine.accept(fix(0, -6.2, 0.0)).trip.active)
        var state = engine.accept(fix(1_000, -6.2, 40.0))
        assertTrue(state.trip.active)
        // Sixty fixes 0.0001° apart add about 60 × 11.1 m = 0.667 km over the 60 s from 1 000 to
        // 61 000.
        for (i in 2..61) state = engine.accept(fix(i * 1_000L, -6.2 + (i - 1) * 0.0001, 40.0))
        assertEquals(0.667, state.trip.distanceKm, 0.01)
        assertEquals(60_000L, state.trip.elapsedMs)
        // Parked: a standing fix opens the stop, 15 minutes later the trip is filed.
        state = engine.accept(fix(62_000, -6.194, 0.0))
        assertNotNull(engine.stoppedDuration(62_000))
        state = engine.tick(62_000 + 14 * minute)
        assertNull(state.completedTrip)
        // At exactly 15 minutes the trip is filed. Its 61 000 ms run from 1 000 to the stop at 62
        // 000, leaving the parked time out.
        state = engine.tick(62_000 + 15 * minute)
        val record = state.completedTrip!!
        assertEquals(61_000L, record.durationMs)
        assertEquals(state.trip.distanceKm, record.distanceKm, 1e-9)
        // The filed trip still exists but is inactive, and later ticks file nothing more.
        assertFalse(state.trip.active)
        assertTrue(state.trip.exists)
        assertNull(engine.tick(63_000 + 16 * minute).completedTrip)
    }

    @Test
    fun gpsGapMarksPartialAndAddsNoDistanceAcrossIt() {
        val engine = DriveEngine(Trip(), null, 0L)
        engine.accept(fix(0, -6.2, 30.0))
        engine.accept(fix(1_000, -6.2001, 30.0))
        val before = engine.tick(1_000).trip.distanceKm
        // This fix comes 30 s after the last one and about 1.1 km away. The jump marks the trip
        // partial and adds no distance.
        val state = engine.accept(fix(31_000, -6.21, 30.0))
        assertTrue(state.trip.partial)
        assertEquals(before, state.trip.distanceKm, 1e-9)
    }

    @Test
    fun obdMotionIsNotAStopAndInvalidateDropsTheFix() {
        val engine = DriveEngine(Trip(), null, 0L)
        engine.accept(fix(0, -6.2, 30.0))
        // With motionContext set, 20 minutes without a fix is not a stop.
        var state = engine.tick(20 * minute, motionContext = true)
        assertTrue(state.trip.active)
        assertNull(engine.stoppedDuration(20 * minute))
        // invalidateMap drops the fix while the clock keeps running.
        engine.invalidateMap()
        state = engine.tick(20 * minute + 1_000, motionContext = true)
        assertNull(state.fix)
        assertEquals(20 * minute + 1_000, state.trip.elapsedMs)
    }

    @Test
    fun restoredEngineKeepsTheOpenStop() {
        // Built with a 5-minute stop already open at time 1 000.
        val engine = DriveEngine(Trip(distanceKm = 2.0, elapsedMs = 10 * minute, active = true, exists = true), 5 * minute, 1_000L)
        assertEquals(5 * minute, engine.stoppedDuration(1_000L))
        // Ten more minutes make the stop 15 minutes and file the trip. Its duration is the 10
        // minutes elapsed less the 5-minute stop.
        val state = engine.tick(1_000L + 10 * minute)
        assertEquals(5 * minute, state.completedTrip!!.durationMs)
    }

    @Test
    fun recoverTripContinuesShortGapsAndFilesLongOnes() {
        val active = Trip(distanceKm = 30.0, elapsedMs = 1_800_000, active = true, exists = true)
        val inactive = Trip(distanceKm = 3.0, exists = true)
        // An inactive trip comes back unchanged, with no stop and no record.
        assertEquals(RecoveredTrip(inactive, null, null), recoverTrip(inactive, 5L, 1_000, 9_000))

        // The 200 000 ms since the save are added to both elapsed time and the open stop: 1 800
        // 000 + 200 000 and 600 000 + 200 000.
        val continued = recoverTrip(active, 600_000, 1_000_000, 1_200_000)
        assertEquals(2_000_000L, continued.trip.elapsedMs)
        assertEquals(800_000L, continued.stoppedMs)
        assertTrue(continued.trip.partial)
        assertNull(continued.completed)

        // The stop grows to 300 000 + 900 000 ms, 20 minutes, so the trip is filed. Its duration
        // is 1 800 000 − 300 000, and 30 km over 25 minutes gives 72 km/h. It is dated when the
        // stop began, 10 000 000 − 300 000.
        val filed = recoverTrip(active, 300_000, 10_000_000, 10_000_000 + 900_000)
        assertEquals(Trip(), filed.trip)
        assertEquals(1_500_000L, filed.completed!!.durationMs)
        assertEquals(72.0, filed.completed!!.averageKmh, 1e-9)
        assertEquals(9_700_000L, filed.completed!!.completedAt)
        // Zero distance is dropped; a missing save time never continues.
        assertNull(recoverTrip(active.copy(distanceKm = 0.0), null, 0, 5).completed)
        assertEquals(Trip(), recoverTrip(active, null, 0, 5).trip)
    }

    @Test
    fun locationReadingRefusesWhatCannotDriveATrip() {
        val good = LocationReading(-6.2, 106.8, 8f, 10f, 1f, 10_000, "gps")
        // 10 m/s is 36 km/h. A reading two seconds old can drive a trip but one six seconds old
        // cannot, and a reading from after now is not fresh.
        assertEquals(36.0, good.drivingFix(12_000)!!.speedKmh, 1e-4)
        assertNull(good.drivingFix(16_000))
        assertFalse(good.freshPosition(9_000))
        // A 40 m accuracy can still update the position but cannot drive a trip. A missing speed,
        // a network source or a 6 m/s speed accuracy also refuse the fix.
        assertNull(good.copy(accuracyMeters = 40f).drivingFix(10_000))
        assertTrue(good.copy(accuracyMeters = 40f).freshPosition(10_000))
        assertNull(good.copy(speedMetersPerSecond = null).drivingFix(10_000))
        assertNull(good.copy(source = "network").drivingFix(10_000))
        assertNull(good.copy(speedAccuracyMetersPerSecond = 6f).drivingFix(10_000))
        // Without an accuracy the position is not fresh.
        assertFalse(good.copy(accuracyMeters = null).freshPosition(10_000))
    }

    @Test
    fun visibleHistoryKeepsTheNewestFew() {
        val trips = (1..8).map { TripRecord(id = it.toLong(), distanceKm = 1.0, durationMs = 1, averageKmh = 1.0) }
        // Of eight records, the first five in list order are kept.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), trips.visibleTripHistory().map { it.id })
    }
}
