/*
 * Feeds simulated GPS positions into a launched, activated app and checks what the dashboard makes
 * of them: live speed, starting and filing a trip, destination banners, and the prompt after a
 * denied location request. Time moves through wait, which advances the main looper's clock and
 * then lets Compose settle, so long stops are reached without real delay. drive and wait alternate
 * because each position is stamped with the moment it is sent.
 */
package com.cyrotor.dashboard

import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.cyrotor.dashboard.data.DriveService
import com.cyrotor.dashboard.domain.SavedPlace
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class DrivingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = AppTestSupport.context

    private fun grantLocation() = AppTestSupport.grantLocation()

    /** A GPS fix as the provider reports it now; 0.0001° of latitude is about 11 m. */
    private fun drive(latitude: Double, longitude: Double, metersPerSecond: Float) {
        AppTestSupport.simulateFix(latitude, longitude, metersPerSecond)
        rule.waitForIdle()
    }

    private fun wait(duration: Duration) {
        // idleFor runs every main-looper task due within the duration, including delayed ones, and
        // moves the shadow clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        rule.waitForIdle()
    }

    @Test
    fun movingFixShowsSpeedStartsATripAndALongStopFilesItIntoHistory() {
        grantLocation()
        val scenario = AppTestSupport.launchActivated(rule)
        wait(Duration.ofSeconds(1))
        // The launch must have started DriveService; nextStartedService returns the earliest
        // service start not yet read.
        assertEquals(DriveService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)
        var latitude = -6.2
        // 30 steps of 0.0001° latitude add up to 0.003°, about 330 m, which is enough for the
        // check below that distance exceeds 0.3 km.
        repeat(30) {
            latitude += 0.0001
            drive(latitude, 106.8, 15f)
            wait(Duration.ofSeconds(1))
        }
        // 15 m/s × 3.6 = 54 km/h, the figure the speed readout must show.
        rule.onNodeWithText("54").assertExists()
        rule.onNodeWithText("CURRENT TRIP").assertExists()
        val trip = AppTestSupport.repository(scenario).drive.value.trip
        assertTrue(trip.active && trip.distanceKm > 0.3)

        // A zero-speed position at the last point, followed by 16 minutes without movement, is the
        // long stop after which the trip must show as the last trip and be filed in the history.
        drive(latitude, 106.8, 0f)
        wait(Duration.ofMinutes(16))
        rule.onNodeWithText("LAST TRIP").assertExists()
        // Formatted with Locale.US so the decimal point matches the screen, e.g. a trip of 0.33 km
        // is looked for as "0.3 km".
        rule.onNodeWithText(String.format(java.util.Locale.US, "%.1f km", trip.distanceKm), substring = true).assertExists()
        assertEquals(1, AppTestSupport.repository(scenario).tripHistory.value.size)
    }

    @Test
    fun enteringAndLeavingADestinationShowsBothBanners() {
        grantLocation()
        val scenario = AppTestSupport.launchActivated(rule)
        val repo = AppTestSupport.repository(scenario)
        repo.addSavedPlace(SavedPlace("office", "Kantor", -6.1754, 106.8272, 50.0))
        wait(Duration.ofSeconds(1))
        // -6.19 lies about 0.0146° south of the saved place, roughly 1.6 km, so this first
        // position is outside it.
        drive(-6.19, 106.8272, 10f)
        // The provider passes one update a second.
        wait(Duration.ofSeconds(1))
        drive(-6.1754, 106.8272, 1f)
        rule.onNodeWithText("Anda telah sampai di Kantor", substring = true).assertExists()
        assertTrue(repo.notifications.value.any { it.message == "Anda telah sampai di Kantor" })
        wait(Duration.ofSeconds(2))
        // -6.1770 is 0.0016°, about 180 m, south of the saved place, so this position has to count
        // as leaving it.
        drive(-6.1770, 106.8272, 10f)
        rule.onNodeWithText("Anda meninggalkan Kantor", substring = true).assertExists()
    }

    @Test
    fun deniedPermissionAsksForLocationInSetup() {
        val scenario = AppTestSupport.launchActivated(rule)
        wait(Duration.ofSeconds(1))
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        rule.waitForIdle()
        rule.onAllNodesWithText("Allow location access in setup").onFirst().assertExists()
    }
}
