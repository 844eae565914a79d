/*
 * Tests DashboardRepository directly on the app's dashboard preferences. A backup exported from
 * one repository must restore trips, places, service schedule and settings into a repository built
 * after the preferences were cleared. A service past its due time must raise both a banner and a
 * notification.
 */
package com.cyrotor.dashboard.data

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyrotor.dashboard.domain.SavedPlace
import com.cyrotor.dashboard.domain.ServiceItem
import com.cyrotor.dashboard.domain.ServiceType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashboardRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)

    @Test
    fun exportThenImportRestoresTripsPlacesScheduleAndSettings() {
        // The trip is seeded before the repository is built, so the first repository holds it and
        // the export carries it.
        prefs.edit().putString(
            "allTripsHistoryJson",
            "[{\"id\":1,\"distanceKm\":12.5,\"durationMs\":900000,\"averageKmh\":50,\"completedAt\":1000}]"
        ).commit()
        val repo = DashboardRepository(context)
        // Thirty days ahead, a value the import must return unchanged.
        val due = System.currentTimeMillis() + 30L * 86_400_000L
        repo.addSavedPlace(SavedPlace("p", "Kantor", -6.1, 106.7))
        repo.updateService(ServiceItem(ServiceType.AC, dueEpochMs = due, intervalMonths = 3))
        repo.save(repo.settings.value.copy(name = "Evalia", transmission = "MANUAL"))
        val backup = repo.exportBackupJson()

        // Clearing the preferences and building a new repository shows that the restored data can
        // come only from the backup.
        prefs.edit().clear().commit()
        val fresh = DashboardRepository(context)
        assertTrue(fresh.tripHistory.value.isEmpty())
        // JSON without the backup's fields is refused.
        assertTrue(fresh.importBackupJson("{\"unrelated\":true}").isFailure)
        assertTrue(fresh.importBackupJson(backup).isSuccess)
        assertEquals(12.5, fresh.tripHistory.value.single().distanceKm, 1e-9)
        assertEquals("Kantor", fresh.savedPlaces.value.single().name)
        assertEquals(due, fresh.serviceSchedule.value[ServiceType.AC]!!.dueEpochMs)
        assertEquals("Evalia", fresh.settings.value.name)
        // A manual gearbox has no transmission-oil service.
        assertEquals(false, fresh.serviceSchedule.value[ServiceType.TRANSMISSION_OIL]!!.enabled)
    }

    @Test
    fun dueServiceRaisesItsBannerAndNotification() {
        val repo = DashboardRepository(context)
        // Due one second ago, so already past.
        repo.updateService(ServiceItem(ServiceType.ENGINE_OIL, dueEpochMs = System.currentTimeMillis() - 1_000))
        assertEquals("Jadwal Servis Jatuh Tempo!", repo.serviceBannerNotice.value!!.title)
        // The banner is set at once, but the notice appears only after the main looper has run for
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val notice = repo.notifications.value.single { it.id == "service_due_engine_oil" }
        assertEquals("OPEN_SERVICE", notice.actionType)
        assertEquals("Waktu servis untuk Oli Mesin telah tiba.", notice.message)
    }
}
