/*
 * Supplies reference city coordinates, great-circle distances and JSON storage for saved places.
 * distanceMeters returns meters between two latitude/longitude pairs given in degrees.
 * encodeSavedPlaces writes the same keys that decodeSavedPlaces reads back.
 */
package com.cyrotor.dashboard.domain

import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indonesian cities with their provinces and coordinates in decimal degrees, with south latitudes
 * negative.
 */
val popularCitiesCoordinates: List<CityCoordinate> = listOf(
    CityCoordinate("Jakarta", "DKI Jakarta", -6.2088, 106.8456),
    CityCoordinate("Bandung", "Jawa Barat", -6.9175, 107.6191),
    CityCoordinate("Surabaya", "Jawa Timur", -7.2575, 112.7521),
    CityCoordinate("Semarang", "Jawa Tengah", -6.9667, 110.4167),
    CityCoordinate("Yogyakarta", "D.I. Yogyakarta", -7.7956, 110.3695),
    CityCoordinate("Solo / Surakarta", "Jawa Tengah", -7.5755, 110.8243),
    CityCoordinate("Malang", "Jawa Timur", -7.9666, 112.6326),
    CityCoordinate("Bogor", "Jawa Barat", -6.5971, 106.8060),
    CityCoordinate("Depok", "Jawa Barat", -6.4025, 106.7942),
    CityCoordinate("Tangerang", "Banten", -6.1783, 106.6319),
    CityCoordinate("Bekasi", "Jawa Barat", -6.2383, 106.9756),
    CityCoordinate("Cirebon", "Jawa Barat", -6.7320, 108.5523),
    CityCoordinate("Serang", "Banten", -6.1104, 106.1640),
    CityCoordinate("Medan", "Sumatera Utara", 3.5952, 98.6722),
    CityCoordinate("Palembang", "Sumatera Selatan", -2.9761, 104.7754),
    CityCoordinate("Pekanbaru", "Riau", 0.5071, 101.4478),
    CityCoordinate("Bandar Lampung", "Lampung", -5.4292, 105.2611),
    CityCoordinate("Padang", "Sumatera Barat", -0.9471, 100.4172),
    CityCoordinate("Batam", "Kepulauan Riau", 1.1301, 104.0529),
    CityCoordinate("Banda Aceh", "Aceh", 5.5483, 95.3238),
    CityCoordinate("Denpasar", "Bali", -8.6705, 115.2126),
    CityCoordinate("Mataram", "Nusa Tenggara Barat", -8.5833, 116.1167),
    CityCoordinate("Kupang", "Nusa Tenggara Timur", -10.1772, 123.6070),
    CityCoordinate("Balikpapan", "Kalimantan Timur", -1.2379, 116.8289),
    CityCoordinate("Samarinda", "Kalimantan Timur", -0.5022, 117.1536),
    CityCoordinate("Banjarmasin", "Kalimantan Selatan", -3.3194, 114.5908),
    CityCoordinate("Pontianak", "Kalimantan Barat", -0.0263, 109.3425),
    CityCoordinate("Makassar", "Sulawesi Selatan", -5.1477, 119.4327),
    CityCoordinate("Manado", "Sulawesi Utara", 1.4748, 124.8421),
    CityCoordinate("Ambon", "Maluku", -3.6547, 128.1906),
    CityCoordinate("Jayapura", "Papua", -2.5916, 140.6690)
)

/**
 * Haversine distance on a sphere; for example, one degree of latitude along a meridian comes to
 * about 111,195 meters.
 */
fun distanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double
): Double {
    // Mean Earth radius in meters, and the result scales linearly with it.
    val earthRadius = 6371000.0

    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)

    // This value lies between 0 and 1 for valid coordinates, and the longitude term shrinks with
    // the cosines of both latitudes.
    val a = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) *
            cos(Math.toRadians(lat2)) *
            sin(dLon / 2).pow(2.0)

    // Central angle in radians between the two points, from 0 to π.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))

    return earthRadius * c
}

/**
 * Each place becomes one object in input order, keyed by the names that decodeSavedPlaces expects.
 */
fun encodeSavedPlaces(places: List<SavedPlace>): String {
    val j = JSONArray()
    for (p in places) {
        val o = JSONObject()
        o.put("id", p.id)
        o.put("name", p.name)
        o.put("latitude", p.latitude)
        o.put("longitude", p.longitude)
        o.put("radiusMeters", p.radiusMeters)
        j.put(o)
    }
    return j.toString()
}

fun decodeSavedPlaces(json: String?): List<SavedPlace> {
    // Null, empty or whitespace-only input yields an empty list without parsing.
    if (json.isNullOrBlank()) return emptyList()
    return try {
        // Any failure, such as malformed JSON or an element lacking name, latitude or longitude,
        // discards the whole list and not just that entry.
        val a = JSONArray(json)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A missing id gets a fresh random UUID on each decode, and a missing radius falls
            // back to 50 meters, the same as SavedPlace's default.
            SavedPlace(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                latitude = o.getDouble("latitude"),
                longitude = o.getDouble("longitude"),
                radiusMeters = o.optDouble("radiusMeters", 50.0)
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}
