/*
 * Collects location fixes from the Android LocationManager providers and, when Google Play
 * services is available, from the fused location client, and turns each one into a LocationReading
 * passed to receive. start() first calls stop(), then requests updates from each listed provider
 * the device has. It records the sources that accepted in registered and the errors in failures.
 * The active flag and the generation counter stop late callbacks from an earlier start() from
 * delivering. describe() rebuilds the diagnostics text from those records, and waitingMessage()
 * uses them to choose a hint for the user.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.location.LocationManagerCompat
import com.cyrotor.dashboard.domain.LocationReading
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow

class LocationSource(
    private val context: Context,
    private val receive: (LocationReading) -> Unit,
) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private var active = false
    private var fused: FusedLocationProviderClient? = null
    private var fusedCallback: LocationCallback? = null
    // Bumped on every stop() so callbacks from an earlier start() are ignored.
    private var generation = 0
    /**
     * Sources whose update request succeeded, in the order they were added; if it is empty,
     * waitingMessage() reports a failed request.
     */
    private val registered = linkedSetOf<String>()
    /**
     * Error text keyed by provider name or "Google fused"; a later error for the same key replaces
     * the earlier one.
     */
    private val failures = linkedMapOf<String, String>()
    /**
     * Replaced as a whole by describe(); stop() does not call describe(), so the last text stays
     * after stopping.
     */
    val diagnostics = MutableStateFlow("Location has not started")

    /**
     * One listener serves every Android provider, so a single removeUpdates call in stop()
     * unregisters them all.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (active) deliver(location, location.provider ?: "Android")
        }
        override fun onProviderEnabled(provider: String) = describe()
        override fun onProviderDisabled(provider: String) = describe()
        @Deprecated("Required before API 30")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = describe()
    }

    private fun deliver(location: Location, source: String) {
        val now = SystemClock.elapsedRealtime()
        // Despite its name, age is the fix time in milliseconds on the elapsed-realtime clock that
        // now also uses; with now = 100000, a fix at 97000 is kept, while one at 94000 or 101000
        // is replaced by now.
        val age = location.elapsedRealtimeNanos / 1_000_000
        // Keep the fix's own timestamp only when it is recent and not in the future.
        val stamped = if (age in (now - 4_500)..now) age else now
        // Missing or non-positive accuracy becomes 15 m, and speed is null without hasSpeed().
        // Speed accuracy is null below API 26 or when the fix has none.
        receive(LocationReading(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.takeIf { location.hasAccuracy() && it > 0f } ?: 15f,
            speedMetersPerSecond = location.speed.takeIf { location.hasSpeed() },
            speedAccuracyMetersPerSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy())
                location.speedAccuracyMetersPerSecond else null,
            timestampMillis = stamped,
            source = source,
        ))
    }

    fun start() {
        stop()
        active = true
        val token = generation
        // If the provider query throws, no Android provider is tried and only the fused client can
        // supply fixes.
        val providers = try { manager.allProviders.toSet() } catch (e: RuntimeException) { emptySet() }
        listOf("gps", "fused", "network", "passive")
            .filter { it in providers }
            .forEach { name ->
            try {
                manager.requestLocationUpdates(name, 1_000, 0f, listener, Looper.getMainLooper())
                registered += name
                // A cached gps or passive fix is delivered at once only if it is between 0 and
                // 120000 ms old by wall clock. A failure here does not undo the registration.
                if (name == "gps" || name == "passive") {
                    runCatching {
                        manager.getLastKnownLocation(name)?.let {
                            val age = System.currentTimeMillis() - it.time
                            if (age in 0..120_000) deliver(it, name)
                        }
                    }
                }
            } catch (e: RuntimeException) {
                // A provider that throws stays out of registered, so its error shows only in
                // diagnostics.
                failures[name] = if (e is SecurityException) "permission denied" else
                    "request rejected (${e.javaClass.simpleName})"
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            fused = client
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // The token check stops a callback from an earlier start() from delivering
                    // after a restart, even though active is true again.
                    if (active && generation == token) result.locations.forEach { deliver(it, "Google fused") }
                }
            }
            fusedCallback = callback
            try {
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000)
                    .setMinUpdateIntervalMillis(1_000).setMaxUpdateDelayMillis(0)
                    .setWaitForAccurateLocation(false)
                    .build()
                // The result arrives later: "Google fused" joins registered only if this run is
                // still current; otherwise the callback is removed. Until then, a device with no
                // accepted Android provider gets the failed-request hint.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnSuccessListener {
                        if (active && generation == token) { registered += "Google fused"; describe() }
                        else client.removeLocationUpdates(callback)
                    }
                    .addOnFailureListener { error ->
                        if (active && generation == token) {
                            failures["Google fused"] = error.javaClass.simpleName
                            describe()
                        }
                    }
            } catch (e: RuntimeException) {
                failures["Google fused"] = e.javaClass.simpleName
            }
        } else {
            failures["Google fused"] = "Play services unavailable; using Android providers"
        }
        // This runs before the fused request settles, and its listeners call describe() again when
        // it does.
        describe()
    }

    /**
     * Any runtime error while reading the system location switch counts as disabled.
     */
    fun enabled(): Boolean =
        try { LocationManagerCompat.isLocationEnabled(manager) } catch (e: RuntimeException) { false }

    private fun describe() {
        val enabled = try { manager.getProviders(true).joinToString().ifEmpty { "none" } }
            catch (e: RuntimeException) { "unknown" }
        val requested = registered.joinToString().ifEmpty { "none" }
        // Each failure is put on its own "name: reason" line after the enabled list.
        val failed = failures.entries.joinToString("") { "\n${it.key}: ${it.value}" }
        diagnostics.value =
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "Requested: $requested\nEnabled: $enabled$failed"
    }

    /**
     * Order matters: a disabled location setting takes priority over a failed registration, and
     * that takes priority over plain waiting.
     */
    fun waitingMessage(): String = when {
        !enabled() -> "Enable location in Android settings"
        registered.isEmpty() -> "Location request failed · see Connections"
        else -> "Waiting for location · try outdoors"
    }

    /**
     * Removal errors are swallowed so the rest of the cleanup still runs. The failures are cleared
     * without refreshing diagnostics.
     */
    fun stop() {
        active = false
        generation++
        try { manager.removeUpdates(listener) } catch (e: RuntimeException) {}
        fusedCallback?.let { callback ->
            try { fused?.removeLocationUpdates(callback) } catch (e: RuntimeException) {}
        }
        fusedCallback = null
        fused = null
        registered.clear()
        failures.clear()
    }
}
