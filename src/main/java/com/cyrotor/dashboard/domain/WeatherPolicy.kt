package com.cyrotor.dashboard.domain

/** Maximum age of a fetched forecast. */
const val WEATHER_MAX_AGE_MS = 2 * 60 * 60 * 1000L

/** Minimum age of a forecast before a new fetch is due. */
const val WEATHER_REFRESH_MS = 60 * 60 * 1000L

/**
 * Whether a weather fetch should start now. Pure and side-effect free: the caller
 * supplies every clock reading.
 *
 * [wallNow]/[fetchedAt] are wall-clock millis; a [fetchedAt] of 0 or less means no
 * forecast yet. [elapsedNow]/[lastAttempt] are monotonic millis. A negative
 * difference (clock stepped backward) counts as old, so the refresh never wedges.
 * Attempts are spaced at least a minute apart.
 */
fun weatherRefreshDue(
    wallNow: Long,
    fetchedAt: Long,
    elapsedNow: Long,
    lastAttempt: Long?
): Boolean {
    // A forecast counts as fresh only when its age is in [0, 1 h). One fetched 30 min ago is not
    // due; one fetched 90 min ago is.
    val forecastIsOld = fetchedAt <= 0L || (wallNow - fetchedAt) !in 0L until WEATHER_REFRESH_MS
    // An attempt within the last 60,000 ms blocks a new fetch, whatever the forecast's age.
    val attemptIsOld = lastAttempt == null || (elapsedNow - lastAttempt) !in 0L until 60_000L
    return forecastIsOld && attemptIsOld
}

/** Maps a WMO weather code to the kind of weather shown. */
fun weatherKind(code: Int?): WeatherKind =
    when (code) {
        // Null and unlisted codes fall through to UNKNOWN.
        0 -> WeatherKind.CLEAR
        1, 2 -> WeatherKind.PARTLY_CLOUDY
        3 -> WeatherKind.CLOUDY
        45, 48 -> WeatherKind.FOG
        51, 53, 55, 56, 57 -> WeatherKind.DRIZZLE
        61, 63, 65, 66, 67, 80, 81, 82 -> WeatherKind.RAIN
        71, 73, 75, 77, 85, 86 -> WeatherKind.SNOW
        95, 96, 97, 99 -> WeatherKind.THUNDERSTORM
        else -> WeatherKind.UNKNOWN
    }
