package com.cyrotor.dashboard

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Test helpers: seed preferences the way the app stores them, then start MainActivity. */
object AppTestSupport {
    /** A landscape 1280x720 head unit. */
    const val HEAD_UNIT = "w1280dp-h720dp-land-mdpi"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Stores an activation as LicenseManager does after the server accepted it. */
    fun seedActivation() {
        context.getSharedPreferences("astra_license", Context.MODE_PRIVATE).edit()
            .putBoolean("is_activated", true)
            .putString("serial_number", "123456789012")
            .putString("email", "owner@mail.example")
            .putString("device_token", "token-from-server")
            .commit()
    }

    fun seedDashboard(vararg values: Pair<String, Any>) {
        val editor = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Int -> editor.putInt(key, value)
            }
        }
        editor.commit()
    }

    /** The process-wide map singletons outlive Robolectric's per-test application: start each test afresh. */
    private fun resetSingletons() {
        listOf(com.cyrotor.dashboard.data.MapDownloads::class.java, com.cyrotor.dashboard.data.OfflineMaps::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** An activated app in English, started from its launcher activity. */
    fun launchActivated(rule: ComposeTestRule, vararg dashboard: Pair<String, Any>): ActivityScenario<MainActivity> {
        resetSingletons()
        seedActivation()
        seedDashboard("indonesian" to false, "seatbeltReminder" to false, *dashboard)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        return scenario
    }

    /** Lets background work (Dispatchers.IO) finish and reach the main thread, up to 5 s. */
    fun settle(rule: ComposeTestRule, condition: () -> Boolean) {
        repeat(100) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in 5 s")
    }

    fun grantLocation() = org.robolectric.Shadows.shadowOf(context as android.app.Application).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** A GPS fix as the provider reports it now; speed and its accuracy only when given. */
    fun simulateFix(latitude: Double, longitude: Double, metersPerSecond: Float? = null) {
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            metersPerSecond?.let { speed = it; speedAccuracyMetersPerSecond = 0.5f }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
    }

    fun repository(scenario: ActivityScenario<MainActivity>): com.cyrotor.dashboard.data.DashboardRepository {
        var repo: com.cyrotor.dashboard.data.DashboardRepository? = null
        scenario.onActivity { repo = it.dashboard }
        return repo!!
    }
}
