/*
 * Converts a backup of vehicle settings, the current trip, trip history, the service schedule and
 * saved places to and from JSON text. Encoding writes each section under a fixed key, skips
 * entries with unusable numbers and caps list lengths. Decoding reads the same keys back, repairs
 * or drops any field that is missing, out of range or non-finite, and returns the whole outcome as
 * a Result. Both sides share the key names and the 200-trip and 100-place caps, so changing one
 * side needs the matching change on the other.
 */
package com.cyrotor.dashboard.domain

import com.cyrotor.dashboard.data.VehicleSettings
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * org.json's put rejects NaN and infinite doubles with JSONException, which is why every double
 * below is filtered or replaced before it is written.
 */
@Throws(JSONException::class)
fun encodeBackupPayload(payload: BackupPayload): String {
    val root = JSONObject().apply {
        put("app", "AstraDashboard")
        put("schemaVersion", payload.schemaVersion)
        put("exportedAt", payload.exportedAt)
        put("appVersion", payload.appVersion)
    }

    val settingsJson = JSONObject().apply {
        put("name", payload.settings.name)
        put("detail", payload.settings.detail)
        put("themeMode", payload.settings.themeMode)
        put("transmission", payload.settings.transmission)
        // When tank size is null or non-finite, the key is left out entirely, and the decoder then
        // reads a null tank size.
        payload.settings.tankLiters?.takeIf { it.isFinite() }?.let { put("tankLiters", it) }
        put("weather", payload.settings.weather)
        put("seatbeltReminder", payload.settings.seatbeltReminder)
        put("indonesian", payload.settings.indonesian)
        put("coolantYellow", payload.settings.thresholds.coolantYellow)
        put("coolantRed", payload.settings.thresholds.coolantRed)
        put("rangeYellow", payload.settings.thresholds.rangeYellow)
        put("rangeRed", payload.settings.thresholds.rangeRed)
    }
    root.put("settings", settingsJson)

    val activeTripJson = JSONObject().apply {
        // A non-finite distance is written as 0.0 so that put does not throw.
        put("distanceKm", payload.activeTrip.distanceKm.takeIf { it.isFinite() } ?: 0.0)
        put("elapsedMs", payload.activeTrip.elapsedMs)
        put("active", payload.activeTrip.active)
        put("exists", payload.activeTrip.exists)
        put("partial", payload.activeTrip.partial)
    }
    root.put("activeTrip", activeTripJson)

    val tripsArray = JSONArray()
    // The 200-entry cap applies before filtering, so fewer than 200 trips can be written. Trips
    // under 0.05 km are dropped, the same cutoff the decoder uses; for example, a 0.04 km trip
    // never reaches the file.
    payload.allTrips.take(200).forEach { trip ->
        if (!trip.distanceKm.isFinite() || trip.distanceKm < 0.05) return@forEach
        tripsArray.put(
            JSONObject().apply {
                put("id", trip.id)
                put("distanceKm", trip.distanceKm)
                put("durationMs", trip.durationMs)
                put("averageKmh", trip.averageKmh.takeIf { it.isFinite() } ?: 0.0)
                put("completedAt", trip.completedAt)
            },
        )
    }
    root.put("allTrips", tripsArray)

    val serviceJson = JSONObject().apply {
        // Every ServiceType gets an entry keyed by its id, using a default item when the map lacks
        // one. Null due, target and set-at values are written as 0, and the decoder turns 0 back
        // into null.
        ServiceType.values().forEach { type ->
            val item = payload.serviceSchedule[type] ?: ServiceItem(type = type)
            put(
                type.id,
                JSONObject().apply {
                    put("enabled", item.enabled)
                    put("dueEpochMs", item.dueEpochMs ?: 0L)
                    put("intervalMonths", item.intervalMonths)
                    put("targetDistanceKm", item.targetDistanceKm?.takeIf { it.isFinite() } ?: 0.0)
                    put("setAtEpochMs", item.setAtEpochMs ?: 0L)
                },
            )
        }
    }
    root.put("serviceSchedule", serviceJson)

    val placesArray = JSONArray()
    // The 100-entry cap applies before skipping places with any non-finite coordinate or radius.
    payload.savedPlaces.take(100).forEach { place ->
        if (!place.latitude.isFinite() || !place.longitude.isFinite() || !place.radiusMeters.isFinite()) return@forEach
        placesArray.put(
            JSONObject().apply {
                put("id", place.id)
                put("name", place.name)
                put("latitude", place.latitude)
                put("longitude", place.longitude)
                put("radiusMeters", place.radiusMeters)
            },
        )
    }
    root.put("savedPlaces", placesArray)

    // Output is indented with two spaces per level.
    return root.toString(2)
}

/**
 * Any exception, including the require failures and JSONException from malformed text, becomes a
 * failed Result instead of being thrown.
 */
fun decodeBackupPayload(rawJson: String): Result<BackupPayload> {
    return runCatching {
        // The size limit is checked on character count before any parsing happens.
        require(rawJson.isNotBlank() && rawJson.length <= 5242880) {
            "Invalid or oversized backup file"
        }
        val root = JSONObject(rawJson)
        // At least one of these four sections must be present. An activeTrip section on its own,
        // or the "app" tag, is not enough to pass this check.
        val hasKnownSection = root.has("settings") ||
            root.has("allTrips") ||
            root.has("serviceSchedule") ||
            root.has("savedPlaces")
        require(hasKnownSection) { "Unrecognized backup format" }

        // A missing schemaVersion reads as 1, a missing exportedAt becomes the current time, and
        // appVersion is cut to 32 characters.
        val schemaVersion = root.optInt("schemaVersion", 1)
        val exportedAt = root.optLong("exportedAt", System.currentTimeMillis())
        val appVersion = root.optString("appVersion", "").take(32)

        val settingsJson = root.optJSONObject("settings")
        val settings = if (settingsJson != null) {
            VehicleSettings(
                name = settingsJson.optString("name", "Kendaraan Anda").trim().take(40)
                    .ifBlank { "Kendaraan Anda" },
                detail = settingsJson.optString("detail", "Pilih model & tahun").trim().take(40)
                    .ifBlank { "Pilih model & tahun" },
                themeMode = settingsJson.optString("themeMode", "AUTO").uppercase().let {
                    if (it in setOf("AUTO", "LIGHT", "DARK")) it else "AUTO"
                },
                transmission = settingsJson.optString("transmission", "AUTOMATIC").uppercase().let {
                    if (it in setOf("AUTOMATIC", "MANUAL")) it else "AUTOMATIC"
                },
                tankLiters = settingsJson.optDouble("tankLiters", 0.0)
                    .takeIf { it.isFinite() && it in 1.0..500.0 },
                weather = settingsJson.optBoolean("weather", true),
                seatbeltReminder = settingsJson.optBoolean("seatbeltReminder", true),
                indonesian = settingsJson.optBoolean("indonesian", true),
                // Invalid threshold combinations fall back to the defaults
                thresholds = StatusThresholds(
                    coolantYellow = settingsJson.optInt("coolantYellow", 100),
                    coolantRed = settingsJson.optInt("coolantRed", 110),
                    rangeYellow = settingsJson.optInt("rangeYellow", 100),
                    rangeRed = settingsJson.optInt("rangeRed", 50),
                ).takeIf { it.valid } ?: StatusThresholds(),
            )
        } else {
            VehicleSettings()
        }

        val activeTripJson = root.optJSONObject("activeTrip")
        val activeTrip = if (activeTripJson != null) {
            // A negative or non-finite distance is stored as 0.0. When "exists" is absent, it is
            // inferred from distance, so 2.5 km gives true and 0.0 gives false.
            val distance = activeTripJson.optDouble("distanceKm", 0.0)
                .takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
            Trip(
                distanceKm = distance,
                elapsedMs = activeTripJson.optLong("elapsedMs", 0L).coerceAtLeast(0L),
                active = activeTripJson.optBoolean("active", false),
                exists = activeTripJson.optBoolean("exists", distance > 0.0),
                partial = activeTripJson.optBoolean("partial", false),
            )
        } else {
            Trip()
        }

        val trips = mutableListOf<TripRecord>()
        root.optJSONArray("allTrips")?.let { array ->
            for (i in 0 until minOf(array.length(), 200)) {
                array.optJSONObject(i)?.let { item ->
                    val distance = item.optDouble("distanceKm", 0.0)
                    val durationMs = item.optLong("durationMs", 0L)
                    val average = item.optDouble("averageKmh", 0.0)
                    val completedAt = item.optLong("completedAt", 0L)
                    // A trip is kept only when distance is at least 0.05, duration is not negative
                    // and completedAt is positive. A missing id becomes completedAt plus the array
                    // index; for example, 1000 at index 3 gives 1003. A negative or non-finite
                    // average becomes 0.0.
                    if (distance.isFinite() && distance >= 0.05 && durationMs >= 0L && completedAt > 0L) {
                        trips.add(
                            TripRecord(
                                id = item.optLong("id", completedAt + i),
                                distanceKm = distance,
                                durationMs = durationMs,
                                averageKmh = average.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                                completedAt = completedAt,
                            ),
                        )
                    }
                }
            }
        }

        val schedule = mutableMapOf<ServiceType, ServiceItem>()
        val scheduleJson = root.optJSONObject("serviceSchedule")
        // The resulting map always holds every ServiceType, with defaults for types absent from
        // the file.
        for (type in ServiceType.values()) {
            val item = scheduleJson?.optJSONObject(type.id)
            if (item != null) {
                // The encoder writes 0 for a missing value, so values of 0 or below map back to
                // null.
                val due = item.optLong("dueEpochMs", 0L).takeIf { it > 0L }
                // Interval months are clamped, so 0 becomes 1 and 150 becomes 99. A missing value
                // reads as 6.
                val months = item.optInt("intervalMonths", 6).coerceIn(1, 99)
                val distance = item.optDouble("targetDistanceKm", 0.0)
                    .takeIf { it.isFinite() && it > 0.0 }
                val setAt = item.optLong("setAtEpochMs", 0L).takeIf { it > 0L }
                schedule[type] = ServiceItem(
                    type = type,
                    enabled = item.optBoolean("enabled", true),
                    dueEpochMs = due,
                    intervalMonths = months,
                    targetDistanceKm = distance,
                    setAtEpochMs = setAt,
                    0.0,
                )
            } else {
                schedule[type] = ServiceItem(type = type)
            }
        }

        val places = mutableListOf<SavedPlace>()
        root.optJSONArray("savedPlaces")?.let { array ->
            for (i in 0 until minOf(array.length(), 100)) {
                // Missing coordinates read as NaN and fail the finite check, so a place needs a
                // non-blank name and both coordinates within their ranges to be kept.
                array.optJSONObject(i)?.let { item ->
                    val name = item.optString("name", "").trim().take(40)
                    val lat = item.optDouble("latitude", Double.NaN)
                    val lng = item.optDouble("longitude", Double.NaN)
                    val radius = item.optDouble("radiusMeters", 50.0)
                    if (name.isNotBlank() && lat.isFinite() && lat in -90.0..90.0 && lng.isFinite() && lng in -180.0..180.0) {
                        places.add(
                            SavedPlace(
                                id = item.optString("id", UUID.randomUUID().toString()).take(64).ifBlank { UUID.randomUUID().toString() },
                                name = name,
                                latitude = lat,
                                longitude = lng,
                                radiusMeters = radius.takeIf { it.isFinite() }?.coerceIn(10.0, 5000.0)
                                    ?: 50.0,
                            ),
                        )
                    }
                }
            }
        }

        // The trip and place lists can be empty here when every entry failed validation or the
        // sections were absent.
        BackupPayload(
            schemaVersion = schemaVersion,
            exportedAt = exportedAt,
            appVersion = appVersion,
            settings = settings,
            activeTrip = activeTrip,
            allTrips = trips,
            serviceSchedule = schedule,
            savedPlaces = places,
        )
    }
}
