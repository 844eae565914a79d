package com.cyrotor.dashboard.domain

import org.json.JSONObject

/**
 * Announces arriving at and leaving saved places. A place is entered inside its radius and left
 * beyond the radius plus [EXIT_MARGIN_M], so a position on the edge does not flap. An arrival is
 * announced once per session (below [ARRIVAL_MAX_KMH]); [resetSession] lets it be announced again.
 */
class GeofenceTracker {
    private class PlaceState(var inside: Boolean, var announced: Boolean)

    private val states = mutableMapOf<String, PlaceState>()

    /** Returns the first arrival or departure message of this position, or null. */
    fun evaluate(places: List<SavedPlace>, lat: Double, lon: Double, speedKmh: Double): String? {
        var event: String? = null
        for (place in places) {
            val state = states.getOrPut(place.id) { PlaceState(inside = false, announced = false) }
            val distance = distanceMeters(lat, lon, place.latitude, place.longitude)
            if (distance <= place.radiusMeters) {
                state.inside = true
                if (!state.announced && speedKmh < ARRIVAL_MAX_KMH) {
                    state.announced = true
                    if (event == null) event = "Anda telah sampai di ${place.name}"
                }
            } else if (state.inside && distance > place.radiusMeters + EXIT_MARGIN_M) {
                state.inside = false
                state.announced = false
                if (event == null) event = "Anda meninggalkan ${place.name}"
            }
        }
        return event
    }

    /** A new session (screen off, then on) announces an arrival again. */
    fun resetSession() {
        states.values.forEach { it.announced = false }
    }

    fun removePlace(id: String) {
        states.remove(id)
    }

    fun exportStateJson(): String {
        val json = JSONObject()
        states.forEach { (id, state) ->
            json.put(id, JSONObject().put("inside", state.inside).put("announced", state.announced))
        }
        return json.toString()
    }

    /** Null or unreadable JSON leaves no state. */
    fun restoreStateJson(json: String?) {
        states.clear()
        val root = runCatching { JSONObject(json ?: return) }.getOrNull() ?: return
        root.keys().forEach { id ->
            val item = root.optJSONObject(id) ?: return@forEach
            states[id] = PlaceState(item.optBoolean("inside"), item.optBoolean("announced"))
        }
    }

    private companion object {
        const val EXIT_MARGIN_M = 20.0
        const val ARRIVAL_MAX_KMH = 30.0
    }
}
