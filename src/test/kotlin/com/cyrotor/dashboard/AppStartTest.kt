/*
 * Robolectric UI tests that launch MainActivity with the head-unit qualifiers and drive it through
 * a Compose rule. Each test either starts unlicensed or uses AppTestSupport to launch an activated
 * app. The tests then check on-screen text and the repository state that the UI writes: settings,
 * notifications, the service schedule and the arrival notice.
 */
package com.cyrotor.dashboard

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyrotor.dashboard.data.AppNotification
import com.cyrotor.dashboard.data.NotificationType
import com.cyrotor.dashboard.domain.ServiceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class AppStartTest {
    /**
     * The empty rule launches no activity, so every test starts one itself before querying nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun cleanStartShowsActivationAndRefusesAnInvalidSerial() {
        // A plain launch has no activation, so the licence screen is expected.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Aktivasi Lisensi").assertIsDisplayed()
        // Four digits is shorter than the required 12, which triggers the format error below.
        rule.onNodeWithText("Serial Number (12 digit)").performTextInput("1234")
        rule.onNodeWithText("Email").performTextInput("owner@mail.example")
        rule.onNodeWithText("Aktifkan").performClick()
        rule.onNodeWithText("Serial Number wajib terdiri dari 12 digit angka (contoh: 8899-0011-2233).").assertIsDisplayed()
        // No "MAPS" node proves the dashboard stayed hidden after the serial was refused.
        rule.onAllNodesWithText("MAPS").assertCountEquals(0)
    }

    @Test
    fun activatedStartShowsEveryCardWithTheRepositoryValues() {
        // The pairs supply the values the assertions look for: the name and detail text, and one
        // trip of 12.5 km.
        val scenario = AppTestSupport.launchActivated(
            rule,
            "name" to "Evalia", "detail" to "2013 XV",
            "allTripsHistoryJson" to "[{\"id\":1,\"distanceKm\":12.5,\"durationMs\":900000,\"averageKmh\":50,\"completedAt\":1000}]",
        )
        listOf("MAPS", "TRIP SUMMARY", "Evalia", "2013 XV", "LOCATION SPEED", "VEHICLE STATUS", "TRIP HISTORY",
            "SERVICE SCHEDULE", "WEATHER", "HOME", "MEDIA", "PHONE", "SETTINGS", "APPS", "Media Controls").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // A substring match is used because the trip row shows more than the distance.
        rule.onNodeWithText("12.5 km", substring = true).assertExists()
        // The language control flips the whole screen to Indonesian.
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithText("PETA").assertExists()
        // The language switch must also persist in the repository settings, not only change the
        // labels.
        assertTrue(AppTestSupport.repository(scenario).settings.value.indonesian)
    }

    @Test
    fun bellOpensNotificationsAndAnActionRuns() {
        val scenario = AppTestSupport.launchActivated(rule)
        val repo = AppTestSupport.repository(scenario)
        // The notification is added after launch, so the bell list must pick up repository changes
        // while running.
        repo.addNotification(AppNotification("service_due_ac", NotificationType.SERVICE_DUE, "Service Due: AC Service", "Service for AC Service is due.", actionType = "OPEN_SERVICE"))
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Service for AC Service is due.").performClick()
        // OPEN_SERVICE closes the list and opens that service's schedule dialog.
        rule.onNodeWithText("Service Schedule: AC Service").assertIsDisplayed()
        rule.onNodeWithText("Service for AC Service is due.").assertDoesNotExist()
        // Running the action marks every notification as read, not only the tapped one.
        assertTrue(repo.notifications.value.all { it.read })
    }

    @Test
    fun serviceRowOpensItsDialogAndTheSavedChoiceShowsOnTheCard() {
        val scenario = AppTestSupport.launchActivated(rule)
        rule.onNodeWithText("Engine Oil").performClick()
        rule.onNodeWithText("Service Schedule: Engine Oil").assertIsDisplayed()
        rule.onNodeWithText("3 Months").performClick()
        rule.onNodeWithText("Save").performClick()
        // The !! fails the test with an exception if saving left no engine-oil entry.
        val item = AppTestSupport.repository(scenario).serviceSchedule.value[ServiceType.ENGINE_OIL]!!
        assertEquals(3, item.intervalMonths)
        // The expected card text comes from the same formatter, using the current time and false
        // as the language flag.
        rule.onNodeWithText(item.formatRemaining(System.currentTimeMillis(), false)).assertExists()
    }

    @Test
    fun bannerClosesOnTap() {
        val scenario = AppTestSupport.launchActivated(rule)
        val repo = AppTestSupport.repository(scenario)
        repo.arrivalNotice.value = "Anda telah sampai di Kantor"
        // A substring match is used because the banner shows more than the notice text.
        rule.onNodeWithText("Anda telah sampai di Kantor", substring = true).performClick()
        // Waiting for idle lets the click's state change finish before the repository is read.
        rule.waitForIdle()
        assertNull(repo.arrivalNotice.value)
    }
}
