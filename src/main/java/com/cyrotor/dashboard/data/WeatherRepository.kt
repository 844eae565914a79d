/*
 * Fetches the current temperature, weather code and day flag from an Open-Meteo style forecast
 * endpoint, and keeps the last good reading in shared preferences. fetch() runs on the IO
 * dispatcher, forces revalidation, parses the "current" object, and stores it before returning it.
 * On an ordinary failure, fetch() falls back to cached(), which only serves readings that are
 * recent enough.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class WeatherRepository(context: Context) {
    private val preferences = context.getSharedPreferences("weather", Context.MODE_PRIVATE)
    /**
     * The HTTP cache is 2 MiB on disk, and the 12-second call timeout covers the whole request,
     * including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .cache(Cache(File(context.cacheDir, "weather"), 2L * 1024L * 1024L))
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    /** The forecast server; the "base_url" setting points it elsewhere, e.g. at a server on this machine. */
    private val baseUrl: String
        get() = preferences.getString("base_url", null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL

    // A stored reading is only used while it is at most two hours old.
    fun cached(): Weather {
        val saved = preferences.getLong("at", 0L)
        val age = System.currentTimeMillis() - saved
        // A negative age, which happens when the saved time is later than now, counts as stale
        // too, and both temperature and code must be present.
        if (saved == 0L || age !in 0..2L * 60L * 60L * 1000L ||
            !preferences.contains("temperature") || !preferences.contains("code")
        ) return Weather(message = "Internet & GPS required")
        val temperature = preferences.getFloat("temperature", Float.NaN).toDouble()
        // A stored non-finite temperature is reported as unavailable rather than shown.
        if (!temperature.isFinite()) return Weather(message = "Weather unavailable · check internet")
        return Weather(
            temperature = temperature,
            code = preferences.getInt("code", -1),
            message = "Cached · Open-Meteo",
            fetchedAt = saved,
            isDay = if (preferences.contains("isDay")) preferences.getBoolean("isDay", true) else null
        )
    }

    suspend fun fetch(lat: Double, lon: Double): Weather = withContext(Dispatchers.IO) {
        runCatching {
            // maxAge(0) makes OkHttp check with the server instead of reusing a stored response.
            val request = Request.Builder()
                .url(
                    "$baseUrl/v1/forecast?latitude=$lat&longitude=$lon" +
                        "&current=temperature_2m,weather_code,is_day"
                )
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Check failed." }
                // A missing body, malformed JSON or a missing field throws here, and runCatching
                // turns that into the cached fallback.
                val json = JSONObject(requireNotNull(response.body).string())
                val current = json.getJSONObject("current")
                val temperature = current.getDouble("temperature_2m")
                check(temperature.isFinite()) { "Check failed." }
                val code = current.getInt("weather_code")
                // A missing is_day, or any value other than 0 or 1, becomes null.
                val isDay = when (current.optInt("is_day", -1)) {
                    1 -> true
                    0 -> false
                    else -> null
                }
                val time = System.currentTimeMillis()
                // The temperature is stored as a float. isDay is removed when null, so cached()
                // cannot return a flag from an older reading.
                preferences.edit().putFloat("temperature", temperature.toFloat())
                    .putInt("code", code)
                    .putLong("at", time)
                    .also { editor ->
                        if (isDay == null) editor.remove("isDay") else editor.putBoolean("isDay", isDay)
                    }
                    .apply()
                Weather(temperature, code, "Open-Meteo", time, isDay)
            }
        }.getOrElse { error ->
            if (error is CancellationException || error !is Exception) throw error
            // Cancellation and non-Exception throwables are rethrown, and other failures return
            // the cached reading. When no cached temperature exists, the reply keeps the cached
            // state but reports the connection problem.
            val previous = cached()
            if (previous.temperature != null) {
                previous
            } else {
                previous.copy(message = "Weather unavailable · check internet")
            }
        }
    }

    private companion object {
        /**
         * This address is used when "base_url" is unset or blank after trimming.
         */
        const val DEFAULT_BASE_URL = "https://api.open-meteo.com"
    }
}
