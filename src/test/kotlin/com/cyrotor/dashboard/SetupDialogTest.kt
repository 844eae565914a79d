/*
 * Exercises the dashboard setup dialog of an activated install through the Compose test rule. The
 * tests cover editing name and transmission, discarding invalid thresholds on close, adding
 * destinations, and exporting and importing a backup. openSetup opens the dialog and confirms it
 * by its save button. answerPicker plays the system document picker by answering the matching
 * activity-for-result with a chosen URI. Each test then reads the outcome from the screen and from
 * the repository that AppTestSupport takes from the scenario.
 */
package com.cyrotor.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyrotor.dashboard.domain.ServiceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class SetupDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun openSetup(scenario: ActivityScenario<MainActivity>) {
        rule.onNodeWithContentDescription("Dashboard setup").performClick()
        rule.onNodeWithText("Save & close").assertExists()
    }

    /** Answers the picker the app just started with [uri], as Android's document UI would. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, action: String, uri: Uri) {
        // Requests are taken off the queue in start order until one carries the wanted action, so
        // earlier unrelated requests are dropped.
        scenario.onActivity { activity ->
            var started = shadowOf(activity).nextStartedActivityForResult
            // The location request of the start is left unanswered.
            while (started.intent.action != action) started = shadowOf(activity).nextStartedActivityForResult
            // Delivers RESULT_OK with the URI as data, as the picker would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Lets Compose process the result before the test checks the screen.
        rule.waitForIdle()
    }

    @Test
    fun nameAndTransmissionSaveToHeroAndSettingsAndManualDisablesTransmissionOil() {
        val scenario = AppTestSupport.launchActivated(rule)
        openSetup(scenario)
        rule.onNodeWithText("Brand & model").performTextClearance()
        rule.onNodeWithText("Brand & model").performTextInput("Livina")
        // Manual is not in view at first, so it is scrolled to before the click.
        rule.onNodeWithText("Manual").performScrollTo().performClick()
        rule.onNodeWithText("Save & close").performClick()
        rule.onNodeWithText("Livina").assertExists()
        val repo = AppTestSupport.repository(scenario)
        // Saving writes the transmission to settings and the name to the repository's preferences
        // under name. Choosing MANUAL switches the transmission-oil item off, and the screen shows
        // it as Disabled.
        assertEquals("MANUAL", repo.settings.value.transmission)
        assertEquals("Livina", repo.prefs.getString("name", null))
        assertFalse(repo.serviceSchedule.value[ServiceType.TRANSMISSION_OIL]!!.enabled)
        rule.onNodeWithText("Disabled").assertExists()
    }

    @Test
    fun closeLeavesSettingsAndInvalidThresholdsAreNotSaved() {
        val scenario = AppTestSupport.launchActivated(rule)
        openSetup(scenario)
        // This name edit and the threshold below are both unsaved edits that Close must drop.
        rule.onNodeWithText("Brand & model").performTextInput("X")
        rule.onNodeWithText("Coolant red ≥ °C").performScrollTo().performTextClearance()
        // 90 is below the coolant yellow limit of 100 that StatusThresholds defaults to, so the
        // pair breaks the yellow < red rule and the hint appears.
        rule.onNodeWithText("Coolant red ≥ °C").performTextInput("90")
        rule.onNodeWithText("Use coolant yellow < red (40–215°C), and range red < yellow (0–2000 km).").assertExists()
        rule.onNodeWithText("Close").performClick()
        val repo = AppTestSupport.repository(scenario)
        // After Close, the default name and the default coolant red of 110 are still in place.
        assertEquals("Kendaraan Anda", repo.settings.value.name)
        assertEquals(110, repo.settings.value.thresholds.coolantRed)
    }

    @Test
    fun destinationsFromCityAndTypedCoordinatesAndBlankNameRefused() {
        val scenario = AppTestSupport.launchActivated(rule)
        openSetup(scenario)
        rule.onNodeWithText("Destinations").performClick()
        rule.onNodeWithText("No destinations saved yet").assertExists()

        rule.onNodeWithText("Add destination").performClick()
        // The city list fills in Bandung's coordinates, checked below as latitude -6.9175.
        rule.onNodeWithText("Choose from city").performClick()
        rule.onNodeWithText("Search city...").performTextInput("Bandung")
        rule.onNodeWithText("Bandung · Jawa Barat").performClick()
        rule.onNodeWithText("Save destination").performClick()

        rule.onNodeWithText("Add destination").performClick()
        rule.onNodeWithText("Latitude").performTextInput("-6.2")
        rule.onNodeWithText("Longitude").performTextInput("106.8")
        // With coordinates but no place name, the save button is disabled.
        rule.onNodeWithText("Save destination").assertIsNotEnabled()
        rule.onNodeWithText("Place name").performTextInput("Kantor")
        rule.onNodeWithText("Save destination").performClick()

        rule.onNodeWithText("Bandung").assertExists()
        rule.onNodeWithText("Kantor").assertExists()
        val places = AppTestSupport.repository(scenario).savedPlaces.value
        // Places keep the order they were added in, and the typed place gets the 50 m default
        // radius.
        assertEquals(listOf("Bandung", "Kantor"), places.map { it.name })
        assertEquals(-6.9175, places[0].latitude, 1e-6)
        assertEquals(50.0, places[1].radiusMeters, 1e-9)
    }

    @Test
    fun exportThenImportRestoresAndABadFileIsRefused() {
        // The trip history is seeded through preferences at launch, so the backup has a trip to
        // carry.
        val scenario = AppTestSupport.launchActivated(
            rule, "name" to "Evalia",
            "allTripsHistoryJson" to "[{\"id\":1,\"distanceKm\":12.5,\"durationMs\":900000,\"averageKmh\":50,\"completedAt\":1000}]",
        )
        val repo = AppTestSupport.repository(scenario)
        repo.addSavedPlace(com.cyrotor.dashboard.domain.SavedPlace("p", "Kantor", -6.1, 106.7))
        val resolver = shadowOf(AppTestSupport.context.contentResolver)
        val saved = java.io.ByteArrayOutputStream()
        val backup = Uri.parse("content://documents/backup.json")
        // The shadow resolver hands this stream to whoever opens the URI for writing, so the
        // exported JSON lands in saved.
        resolver.registerOutputStream(backup, saved)
        openSetup(scenario)
        rule.onNodeWithText("Appearance").performClick()
        rule.onNodeWithText("Ekspor Data").performScrollTo().performClick()
        answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, backup)
        rule.onNodeWithText("Backup berhasil disimpan").assertExists()
        assertTrue(saved.toString(Charsets.UTF_8).contains("Kantor"))
        // The exported bytes are registered as input for the same URI, so the import reads back
        // exactly what was written.
        resolver.registerInputStream(backup, saved.toByteArray().inputStream())

        // Removing the place and renaming the vehicle make the restore visible, because both must
        // come back from the backup.
        repo.removeSavedPlace("p")
        repo.save(repo.settings.value.copy(name = "Other"))
        rule.onNodeWithText("Impor Data").performScrollTo().performClick()
        answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, backup)
        rule.onNodeWithText("Data berhasil dipulihkan").assertExists()
        assertEquals("Evalia", repo.settings.value.name)
        assertEquals(listOf("Kantor"), repo.savedPlaces.value.map { it.name })
        assertEquals(12.5, repo.tripHistory.value.single().distanceKm, 1e-9)

        val junk = Uri.parse("content://documents/notes.txt")
        // Text that is not a backup must be refused with the invalid-backup message.
        resolver.registerInputStream(junk, "shopping list".byteInputStream())
        rule.onNodeWithText("Impor Data").performScrollTo().performClick()
        answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, junk)
        rule.onNodeWithText("File backup tidak valid").assertExists()
    }
}
