/*
 * Covers offline maps from both ends: importing a file through the system document picker, and
 * downloading a region with Android's DownloadManager and then installing it. Test packages are
 * real SQLite files in the MBTiles layout with one PNG tile, and the app's content resolver serves
 * them under made-up URIs. DeviceDownloads supplies the download service's query results so the
 * app can read status and sizes. Both tests wait on the busy, region and message values of the
 * OfflineMaps singleton, which AppTestSupport resets for each test, before checking the screen.
 */
package com.cyrotor.dashboard

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.cyrotor.dashboard.data.OfflineMaps
import com.cyrotor.dashboard.domain.mapTiles
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Native graphics mode lets the imported PNG tile decode and draw with real bitmap code, and
 * DeviceDownloads replaces Robolectric's download query for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppTestSupport.HEAD_UNIT, shadows = [OfflineMapsTest.DeviceDownloads::class])
class OfflineMapsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = AppTestSupport.context
    /**
     * Both the tile and the simulated position use this point, so the imported tile covers where
     * the car is.
     */
    private val jakarta = -6.2088 to 106.8456

    /** Android's download service as a device reports it: the columns a download query returns. */
    @Implements(DownloadManager::class)
    class DeviceDownloads : ShadowDownloadManager() {
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor {
            val ids = Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids
            val cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            ids.forEach { id ->
                val request = getRequest(id) ?: return@forEach
                val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
                // The reason is always 0; status and sizes are whatever the test set on the shadow
                // request.
                cursor.addRow(arrayOf(id, shadow.status, 0, shadow.bytesSoFar, shadow.totalSize))
            }
            return cursor
        }
    }

    /** A raster MBTiles package with one PNG tile at zoom 15 over Jakarta. */
    private fun mbtiles(name: String): File {
        // Deleted first because openOrCreateDatabase would reopen an existing file, and the CREATE
        // TABLE statements would then fail.
        val file = File(context.cacheDir, "$name.mbtiles").apply { delete() }
        val tile = mapTiles(jakarta.first, jakarta.second, 1f, 1f, 15).first()
        // An all-black 256×256 RGB image encoded as PNG serves as the tile data.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // The name becomes the region name checked later, and the attribution is the text the
            // map card must show.
            listOf("name" to "Jakarta test", "format" to "png", "attribution" to "Test tiles © OpenStreetMap").forEach {
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(it.first, it.second))
            }
            // MBTiles counts rows from the bottom, so the XYZ y is flipped: at zoom 15 the row is
            // 32768 - 1 - y.
            db.execSQL("INSERT INTO tiles VALUES (15, ?, ?, ?)", arrayOf<Any>(tile.x, (1 shl 15) - 1 - tile.y, png))
        }
        return file
    }

    private fun document(name: String, file: File): Uri =
        Uri.parse("content://docs/$name").also { shadowOf(context.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }

    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        scenario.onActivity { activity ->
            var started = shadowOf(activity).nextStartedActivityForResult
            // Earlier activities started for a result are passed over until the open-document
            // request, which then receives the chosen URI.
            while (started.intent.action != Intent.ACTION_OPEN_DOCUMENT) started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun openAppearance() {
        rule.onNodeWithContentDescription("Dashboard setup").performClick()
        rule.onNodeWithText("Appearance").performClick()
    }

    @Test
    fun importedMbtilesDrawsOnTheMapCardAndABadFileKeepsIt() {
        AppTestSupport.grantLocation()
        val scenario = AppTestSupport.launchActivated(rule)
        // Runs startup work due within the first second before the first position is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppTestSupport.simulateFix(jakarta.first, jakarta.second, 10f)
        val offline = OfflineMaps.get(context)
        // Waits until OfflineMaps is no longer busy, so the import starts from an idle state.
        AppTestSupport.settle(rule) { !offline.busy.value }

        openAppearance()
        rule.onNodeWithText("Import offline map (.map / .mbtiles)").performScrollTo().performClick()
        answerPicker(scenario, document("jakarta.mbtiles", mbtiles("jakarta")))
        AppTestSupport.settle(rule) { offline.region.value != null && !offline.busy.value }
        rule.onNodeWithText("Offline map ready").assertExists()
        rule.onNodeWithText("Jakarta test", substring = true).assertExists()

        // Plain text under a .map name; the import must reject it with the message checked below.
        val junk = File(context.cacheDir, "notes.map").apply { writeText("not a map") }
        rule.onNodeWithText("Import offline map (.map / .mbtiles)").performScrollTo().performClick()
        answerPicker(scenario, document("notes.map", junk))
        AppTestSupport.settle(rule) { offline.message.value.startsWith("Import failed") }
        rule.onNodeWithText("Import failed: choose a Mapsforge .map or raster .mbtiles file").assertExists()
        // The failed import leaves the region imported earlier in place.
        assertEquals("Jakarta test", offline.region.value!!.name)

        rule.onNodeWithText("Close").performClick()
        // The attribution from the package's metadata has to appear on the map card once setup is
        // closed.
        AppTestSupport.settle(rule) { rule.onAllNodesWithText("Test tiles © OpenStreetMap").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun downloadedRegionRaisesThePromptAndInstallsAndCancelRemoves() {
        val scenario = AppTestSupport.launchActivated(rule)
        val repo = AppTestSupport.repository(scenario)
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        val offline = OfflineMaps.get(context)
        AppTestSupport.settle(rule) { !offline.busy.value }
        openAppearance()
        rule.onNodeWithText("Download Map").performScrollTo().performClick()
        rule.onNodeWithText("Jawa").performClick()
        assertEquals(1, downloads.requestCount)
        // The id of the download MapDownloads started, used to reach its shadow request.
        val id = com.cyrotor.dashboard.data.MapDownloads.get(context).state.value.id
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id))
        assertTrue(request.uri.toString().endsWith("/java.map"))
        rule.onNodeWithText("Close").performClick()

        // Android finishes the download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Marks the request finished with matching sizes, as the download service reports on
        // completion.
        request.totalSize = 4096; request.bytesSoFar = 4096
        // The finished file is served at the download's content URI, all_downloads with the id
        // appended; its content is an MBTiles package.
        shadowOf(context.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id)
        ) { mbtiles("java").inputStream() }
        AppTestSupport.settle(rule) {
            // Each round advances the main-looper clock 200 ms, so any polling scheduled on it
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            repo.notifications.value.any { it.title == "Map Ready to Install" }
        }
        rule.onNodeWithText("Install downloaded map?").assertExists()
        rule.onNodeWithText("Install Map").performClick()
        AppTestSupport.settle(rule) { offline.region.value != null }
        // Installing the map removes its entry from the download service.
        assertEquals(0, downloads.requestCount)

        openAppearance()
        rule.onNodeWithText("Download Map").performScrollTo().performClick()
        rule.onNodeWithText("Sumatra").performClick()
        assertEquals(1, downloads.requestCount)
        rule.onNodeWithText("Cancel download").performScrollTo().performClick()
        // Cancelling removes the pending request, and the region's name leaves the screen.
        assertEquals(0, downloads.requestCount)
        rule.onAllNodesWithText("Sumatra").assertCountEquals(0)
    }
}
