/*
 * Unit tests of the pure domain rules, each fed worked inputs. They cover geofence arrival and
 * departure, OBD reply decoding and handshake checks, the fuel average, status thresholds and
 * service due dates. They also cover backup and saved-place encoding, weather refresh timing and
 * codes, map tile layout and licence input normalisation. No test needs an activity; each builds
 * its object, feeds fixed values and compares the results.
 */
package com.cyrotor.dashboard.domain

import com.cyrotor.dashboard.data.LicenseValidator
import com.cyrotor.dashboard.data.VehicleSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    @Test
    fun geofenceAnnouncesArrivalAndDepartureOncePerSession() {
        val home = SavedPlace("home", "Rumah", -6.2, 106.8, 50.0)
        val tracker = GeofenceTracker()
        // 0.01° of latitude is about 1.1 km, far outside the 50 m radius.
        assertNull(tracker.evaluate(listOf(home), -6.21, 106.8, 0.0))
        // Driving through fast is not an arrival.
        assertNull(tracker.evaluate(listOf(home), -6.2, 106.8, 60.0))
        // About 11 m from the centre at 2 km/h counts as arriving and is announced. The next
        // inside fix stays silent until resetSession.
        assertEquals("Anda telah sampai di Rumah", tracker.evaluate(listOf(home), -6.2001, 106.8, 2.0))
        assertNull(tracker.evaluate(listOf(home), -6.2, 106.8, 0.0))
        tracker.resetSession()
        assertEquals("Anda telah sampai di Rumah", tracker.evaluate(listOf(home), -6.2, 106.8, 0.0))

        // The exported state carries the inside status, so a restored tracker does not announce
        // the arrival again.
        val restored = GeofenceTracker().apply { restoreStateJson(tracker.exportStateJson()) }
        assertNull(restored.evaluate(listOf(home), -6.2, 106.8, 0.0))
        // Just past the edge is still inside the margin; well past it is a departure.
        assertNull(restored.evaluate(listOf(home), -6.2006, 106.8, 20.0))
        // -6.202 is about 220 m from the centre against a 50 m radius, while the previous fix at
        // -6.2006 was about 67 m out.
        assertEquals("Anda meninggalkan Rumah", restored.evaluate(listOf(home), -6.202, 106.8, 20.0))

        restored.removePlace("home")
        // After the place is removed and an unparsable state is restored, the export is an empty
        // JSON object.
        restored.restoreStateJson("not json")
        assertEquals("{}", restored.exportStateJson())
    }

    @Test
    fun obdDecodingAndHandshakeRefusals() {
        // Coolant is byte A minus 40: 0x7B is 123, giving 83. The SEARCHING prefix and the prompt
        // are skipped.
        assertEquals(83, ObdProtocol.coolant("SEARCHING...\r41 05 7B\r\r>"))
        // This reply has a CAN header and a length byte with no spaces: 7E8, then 03, then 41 05
        // 78. 0x78 is 120, giving 80.
        assertEquals(80, ObdProtocol.coolant("7E803410578"))
        // Speed is byte A in km/h, so 0x3C is 60. It follows a 29-bit header and a length byte.
        assertEquals(60.0, ObdProtocol.speed("18DAF1100341 0D 3C")!!, 1e-9)
        // Fuel rate is (256·A + B) / 20, so 256 / 20 is 12.8 L/h.
        assertEquals(12.8, ObdProtocol.fuelRate("41 5E 01 00")!!, 1e-9)
        // Fuel level is A · 100 / 255, so 0x80 gives about 50.2%.
        assertEquals(50.2, ObdProtocol.fuelPercent("41 2F 80")!!, 0.1)
        // The MIL is the top bit of byte A: set in 0x81, clear in 0x01.
        assertEquals(true, ObdProtocol.mil("41 01 81 07 65 04"))
        assertEquals(false, ObdProtocol.mil("41 01 01 07 65 04"))
        assertNull(ObdProtocol.coolant("NO DATA"))
        // Too few bytes, or a reply for another PID, decode to null.
        assertNull(ObdProtocol.speed("41 0D"))
        assertNull(ObdProtocol.coolant("41 0D 3C"))

        // A reply is accepted when it answers the command sent. Bus-init text before the answer is
        // allowed, while an error word anywhere refuses it.
        assertTrue(ObdHandshake.isAccepted("41 05 7B", "0105"))
        assertTrue(ObdHandshake.isAccepted("BUS INIT: ...OK\r41 05 7B", "0105"))
        assertFalse(ObdHandshake.isAccepted("41 05 7B CAN ERROR", "0105"))
        assertFalse(ObdHandshake.isAccepted("UNABLE TO CONNECT", "0100"))
        // A 0100 reply whose supported-PID bytes are all zero is refused, while one with bits set
        // is accepted.
        assertFalse(ObdHandshake.isAccepted("41 00 00 00 00 00", "0100"))
        assertTrue(ObdHandshake.isAccepted("41 00 BE 3E B8 11", "0100"))
    }

    @Test
    fun fuelAverageNeedsRateAndMovement() {
        val average = FuelAverage()
        // The first sample, a missing rate and a standstill all return null.
        assertNull(average.sample(0, 6.0, 60.0))
        assertNull(average.sample(1_000, null, 60.0))
        assertNull(average.sample(2_000, 6.0, 0.0))
        // 60 km/h on 6 L/h is 10 km/L; a long gap is not counted.
        assertEquals(10.0, average.sample(3_000, 6.0, 60.0)!!, 1e-9)
        assertEquals(10.0, average.sample(60_000, 1.0, 60.0)!!, 1e-9)
        // 16.67 is total distance over total fuel for the two counted seconds: (1/60 + 1/40) km
        // over (1/600 + 1/1200) L.
        assertEquals(16.67, average.sample(61_000, 3.0, 90.0)!!, 0.01)
    }

    @Test
    fun statusThresholdsGradeAndParse() {
        val t = StatusThresholds()
        // With the defaults, coolant is yellow from 100 and red from 110, and 216 is out of range.
        assertEquals(Severity.GREEN, t.coolant(99))
        assertEquals(Severity.YELLOW, t.coolant(100))
        assertEquals(Severity.RED, t.coolant(110))
        assertNull(t.coolant(216))
        // Range is red up to 50 km, yellow up to 100 and green above that. A negative range is
        // rejected.
        assertEquals(Severity.RED, t.range(50))
        assertEquals(Severity.YELLOW, t.range(51))
        assertEquals(Severity.GREEN, t.range(101))
        assertNull(t.range(-1))
        // parse keeps the constructor's argument order.
        assertEquals(StatusThresholds(90, 100, 120, 60), StatusThresholds.parse("90", "100", "120", "60"))
        // Equal limits, or text that is not a number, give null.
        assertNull(StatusThresholds.parse("100", "100", "100", "50"))
        assertNull(StatusThresholds.parse("x", "110", "100", "50"))
    }

    @Test
    fun serviceItemDueNearDueAndRemaining() {
        val now = 1_000_000_000_000L
        val day = 86_400_000L
        val byDate = ServiceItem(ServiceType.AC, dueEpochMs = now + 3 * day)
        // Three days before the due date the item is near due but not due. At the date it is due,
        // and a disabled item is not due even a day later.
        assertFalse(byDate.isDue(now))
        assertTrue(byDate.isNearDue(now))
        assertEquals("3 hari", byDate.formatRemaining(now))
        assertEquals("3 days", byDate.formatRemaining(now, indonesian = false))
        assertTrue(byDate.isDue(now + 3 * day))
        assertEquals("Jatuh Tempo", byDate.formatRemaining(now + 3 * day))
        assertFalse(byDate.copy(enabled = false).isDue(now + 4 * day))

        val byKm = ServiceItem(ServiceType.ENGINE_OIL, targetDistanceKm = 5000.0, currentDrivenKm = 4900.0)
        // 100 km left of 5000 is near due, while a fresh 100 km interval with nothing driven is
        // not.
        assertTrue(byKm.isNearDue(now))
        assertEquals("100 km", byKm.formatRemaining(now))
        // Fractional kilometres keep one decimal.
        assertEquals("2.5 km", byKm.copy(currentDrivenKm = 4997.5).formatRemaining(now))
        assertEquals("0 km (Due)", byKm.copy(currentDrivenKm = 5000.0).formatRemaining(now, false))
        assertFalse(byKm.copy(currentDrivenKm = 0.0, targetDistanceKm = 100.0).isNearDue(now))
    }

    @Test
    fun backupRoundTripAndRefusals() {
        val payload = BackupPayload(
            exportedAt = 5L,
            appVersion = "1.0.35",
            settings = VehicleSettings(name = "Evalia", transmission = "MANUAL", tankLiters = 45.0),
            allTrips = listOf(TripRecord(7L, 12.5, 900_000, 50.0, 99L)),
            serviceSchedule = mapOf(ServiceType.AC to ServiceItem(ServiceType.AC, dueEpochMs = 1234L, intervalMonths = 3)),
            savedPlaces = listOf(SavedPlace("p", "Kantor", -6.1, 106.7, 80.0))
        )
        // Every field survives encoding and decoding, including the optional tank size and the
        // service schedule map.
        val decoded = decodeBackupPayload(encodeBackupPayload(payload)).getOrThrow()
        assertEquals("Evalia", decoded.settings.name)
        assertEquals("MANUAL", decoded.settings.transmission)
        assertEquals(45.0, decoded.settings.tankLiters!!, 1e-9)
        assertEquals(payload.allTrips, decoded.allTrips)
        assertEquals(1234L, decoded.serviceSchedule[ServiceType.AC]!!.dueEpochMs)
        assertEquals(payload.savedPlaces, decoded.savedPlaces)

        // Empty text, JSON of another shape and non-JSON all fail.
        assertTrue(decodeBackupPayload("").isFailure)
        assertTrue(decodeBackupPayload("{\"hello\":1}").isFailure)
        assertTrue(decodeBackupPayload("not json").isFailure)
    }

    @Test
    fun savedPlacesDecodeAllOrNothing() {
        val places = listOf(SavedPlace("a", "Rumah", -6.2, 106.8), SavedPlace("b", "Kantor", -6.1, 106.7, 120.0))
        assertEquals(places, decodeSavedPlaces(encodeSavedPlaces(places)))
        // A missing radius defaults to 50 m.
        assertEquals(50.0, decodeSavedPlaces("[{\"id\":\"x\",\"name\":\"A\",\"latitude\":1,\"longitude\":2}]").single().radiusMeters, 1e-9)
        // One broken entry empties the whole list rather than dropping only that entry.
        assertEquals(emptyList<SavedPlace>(), decodeSavedPlaces("[{\"id\":\"x\",\"name\":\"A\",\"latitude\":1,\"longitude\":2},{\"id\":\"y\"}]"))
        assertEquals(emptyList<SavedPlace>(), decodeSavedPlaces(" "))
    }

    @Test
    fun weatherRefreshAndKind() {
        val hour = 3_600_000L
        // With the same last two arguments, ten hours since the last fetch is due, half an hour is
        // not, and an hour and a half is.
        assertTrue(weatherRefreshDue(10 * hour, 0L, 100_000, null))
        assertFalse(weatherRefreshDue(10 * hour, 10 * hour - hour / 2, 100_000, null))
        assertTrue(weatherRefreshDue(10 * hour, 10 * hour - hour * 3 / 2, 100_000, null))
        // The last two arguments can change the answer. 70_000 against 100_000 holds back a fetch
        // that ten hours would allow, while 200_000 allows one even though the last fetch time is
        // after now.
        assertFalse(weatherRefreshDue(10 * hour, 0L, 100_000, 70_000))
        assertTrue(weatherRefreshDue(10 * hour, 11 * hour, 100_000, 200_000))
        // Known weather codes map to kinds. 4 is not among them and, like null, gives UNKNOWN.
        assertEquals(WeatherKind.CLEAR, weatherKind(0))
        assertEquals(WeatherKind.RAIN, weatherKind(81))
        assertEquals(WeatherKind.THUNDERSTORM, weatherKind(95))
        assertEquals(WeatherKind.UNKNOWN, weatherKind(null))
        assertEquals(WeatherKind.UNKNOWN, weatherKind(4))
    }

    @Test
    fun mapTilesCoverTheViewAroundThePoint() {
        // At zoom 1 the world is 2×2 tiles. Longitude 10 falls at x 1.056 and latitude 10 near y
        // 0.94, so the point is in tile (1, 0).
        val one = mapTiles(10.0, 10.0, 1f, 1f, zoom = 1).single()
        assertEquals(listOf(1, 0, 1), listOf(one.x, one.y, one.zoom))
        // The point sits 0.0556 · 256 = 14.22 dp into its tile. Centring it in a 1-dp view puts
        // the tile's left edge at 0.5 − 14.22 = −13.72.
        assertEquals(-13.72f, one.left, 0.01f)
        val view = mapTiles(-6.2, 106.8, 600f, 300f)
        assertTrue(view.size in 6..12)
        // Only tiles overlapping the 600 × 300 view are kept.
        assertTrue(view.all { it.left > -256f && it.left < 600f && it.top > -256f && it.top < 300f })
        // Each column starts 256 dp after the previous one.
        val columns = view.map { it.left }.distinct().sorted()
        assertEquals(256f, columns[1] - columns[0], 1e-3f)
        // At the antimeridian columns wrap; beyond the pole rows are left out.
        assertEquals(setOf(0, 1), mapTiles(0.0, 180.0, 512f, 1f, zoom = 1).map { it.x }.toSet())
        assertTrue(mapTiles(85.0, 0.0, 1f, 2048f, zoom = 1).all { it.y in 0..1 })
    }

    @Test
    fun licenseValidatorNormalizesInput() {
        // Dashes are stripped here, while validation accepts only the 12 bare digits.
        assertEquals("889900112233", LicenseValidator.normalizeSerialDigits("8899-0011-2233"))
        assertTrue(LicenseValidator.isValid12DigitSerial("889900112233"))
        assertFalse(LicenseValidator.isValid12DigitSerial("88990011223"))
        assertFalse(LicenseValidator.isValid12DigitSerial("8899-0011-2233"))
        assertEquals("http://127.0.0.1:8080", LicenseValidator.normalizeServerUrl(" http://127.0.0.1:8080/ "))
        assertEquals("https://license.example", LicenseValidator.normalizeServerUrl("license.example"))
        assertTrue(LicenseValidator.isValidEmail("owner@mail.example"))
        // An email needs a dot in its domain and no spaces.
        assertFalse(LicenseValidator.isValidEmail("owner@mail"))
        assertFalse(LicenseValidator.isValidEmail("owner mail.example"))
    }
}
