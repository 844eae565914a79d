/*
 * Drives the whole app against a MockWebServer that answers licence activation, the update
 * manifest, admin notices and the forecast, then checks what reaches the screen and the
 * repository. serve installs the routing dispatcher and starts the server. launchOnline then marks
 * the active network as validated Wi-Fi, points the licence and weather preferences at the server,
 * launches an activated install and feeds it a GPS fix. Each test waits with AppTestSupport.settle
 * until its condition holds, and the server is shut down after every test.
 */
package com.cyrotor.dashboard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class ServerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = AppTestSupport.context
    private val server = MockWebServer()
    /**
     * The dispatcher reads this only when a forecast request arrives, so a test may replace it
     * before launching, as the failed-weather test does with a 500 reply.
     */
    private var weatherReply = MockResponse().setBody("""{"current":{"temperature_2m":28.4,"weather_code":2,"is_day":1}}""")

    @After
    fun stop() = server.shutdown()

    /** The licence, update, notice and forecast server on this machine. */
    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            // Routing ignores the query string, so the forecast request matches whatever
            // coordinates it carries. Any path not listed gets a 500.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore('?')) {
                "/api/license/activate" -> MockResponse().setResponseCode(403).setBody("""{"valid":false,"message":"Serial tidak terdaftar di server"}""")
                "/api/version.json" -> MockResponse().setBody("""{"versionName":"1.0.40","apkUrl":"/downloads/new.apk","releaseNotesId":"Perbaikan peta"}""")
                "/api/notifications" -> MockResponse().setBody("""{"notifications":[{"id":"n1","title":"Servis gratis","message":"Kunjungi bengkel","actionUrl":"https://example.org/promo"}]}""")
                "/v1/forecast" -> weatherReply
                else -> MockResponse().setResponseCode(500)
            }
        }
        server.start()
    }

    /**
     * The app then sees the active network, in Robolectric's connectivity shadow, as a validated
     * Wi-Fi link with Internet.
     */
    private fun goOnline() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    /** An activated install whose licence and weather settings point at the local server, with a GPS fix. */
    private fun launchOnline(): ActivityScenario<MainActivity> {
        serve()
        goOnline()
        val url = server.url("/").toString().trimEnd('/')
        // Both preferences are written with commit before the activity launches, so the URLs are
        // already stored when it starts.
        context.getSharedPreferences("astra_license", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
        context.getSharedPreferences("weather", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()
        AppTestSupport.grantLocation()
        val scenario = AppTestSupport.launchActivated(rule)
        // One second lets the launch settle before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppTestSupport.simulateFix(-6.2, 106.8)
        // The next tick sees the fresh position and fetches the forecast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return scenario
    }

    @Test
    fun activationRefusedShowsTheServersMessage() {
        // Only the server is started here, with no network shadow and no activated install, so the
        // licence form is on screen.
        serve()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Serial Number (12 digit)").performTextInput("8899-0011-2234")
        rule.onNodeWithText("Email").performTextInput("owner@mail.example")
        rule.onNodeWithText("Server URL").performTextReplacement(server.url("/").toString())
        rule.onNodeWithText("Aktifkan").performClick()
        // The test waits first for the activation request to reach the server, then for the 403
        // reply's message to appear.
        AppTestSupport.settle(rule) { server.requestCount > 0 }
        AppTestSupport.settle(rule) { rule.onAllNodesWithText("Serial tidak terdaftar di server").fetchSemanticsNodes().isNotEmpty() }
        // The licence screen stays up after a refused activation.
        rule.onNodeWithText("Aktivasi Lisensi").assertExists()
    }

    @Test
    fun updateNoticeAndWeatherArriveFromTheServer() {
        val scenario = launchOnline()
        val repo = AppTestSupport.repository(scenario)
        // The test waits for two or more notices and a temperature before checking the weather
        // row. The reply's 28.4 is shown as 28°C and weather_code 2 as Partly cloudy.
        AppTestSupport.settle(rule) { repo.notifications.value.size >= 2 && repo.weather.value.temperature != null }
        rule.onNodeWithText("28°C").assertExists()
        rule.onNodeWithText("Partly cloudy · Open-Meteo").assertExists()

        // The admin notice shows its banner once.
        rule.onNodeWithText("🔔 Servis gratis — Kunjungi bengkel").performClick()
        // Tapping the banner clears the arrival notice.
        assertNull(repo.arrivalNotice.value)
        // A restarted process fetches the notice again but keeps its banner closed.
        val served = server.requestCount
        // A second repository on the same context plays the restarted process. The wait needs both
        // the admin notice, listed as admin_n1 for server id n1, and a new server request, so the
        // notice really was fetched again.
        val restarted = com.cyrotor.dashboard.data.DashboardRepository(context)
        AppTestSupport.settle(rule) { restarted.notifications.value.any { it.id == "admin_n1" } && server.requestCount > served }
        // The dismissal outlives the new repository, so no banner reopens.
        assertNull(restarted.arrivalNotice.value)

        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Perbaikan peta — Ketuk untuk download APK terbaru.").performClick()
        // The manifest's apkUrl is relative, and the test expects it resolved against the server's
        // address.
        assertEquals(server.url("/downloads/new.apk").toString(), shadowOf(context as Application).nextStartedActivity.dataString)
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Kunjungi bengkel").performClick()
        val opened = shadowOf(context).nextStartedActivity
        // The admin notice opens its actionUrl with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://example.org/promo", opened.action to opened.dataString)
    }

    @Test
    fun failedWeatherReplyShowsTheUnavailableText() {
        // This is set before launchOnline so that the first forecast fetch already fails.
        weatherReply = MockResponse().setResponseCode(500)
        val scenario = launchOnline()
        val repo = AppTestSupport.repository(scenario)
        AppTestSupport.settle(rule) { repo.weather.value.message == "Weather unavailable · check internet" }
        rule.onNodeWithText("Weather unavailable · check internet").assertExists()
    }
}
