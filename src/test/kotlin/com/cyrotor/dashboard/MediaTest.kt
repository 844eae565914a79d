/*
 * Exercises the music player against a fake device library: a content provider registered under
 * the MediaStore authority, a mounted primary storage volume, and Robolectric's media player,
 * which reports the same length for every source. installLibrary must run before launch so the
 * provider, volume and (optionally) audio permission are in place when the app first scans. Each
 * test then works through the music list, the play controls and the now-playing card, and checks
 * the repository's media state after each step.
 */
package com.cyrotor.dashboard

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import org.robolectric.shadows.StorageVolumeBuilder
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class MediaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The device's audio library: title, artist, date added (s). */
    private val rows = listOf(Triple("Bravo", "Ana", 100L), Triple("Alpha", "Budi", 300L), Triple("Charlie", "Citra", 200L))

    /** MediaStore as the device answers it: one row per audio file. */
    class AudioLibrary : ContentProvider() {
        override fun onCreate() = true
        // Ignores selection, arguments and sort order and returns every library row, so any
        // ordering or filtering the test sees is done by the app; the projection must not be null.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // Ids start at 1 and follow the row's position; any requested column the map does not
            // cover comes back as null.
            library.forEachIndexed { index, (title, artist, added) ->
                val values = mapOf(
                    MediaStore.Audio.Media._ID to (index + 1L), MediaStore.Audio.Media.TITLE to title,
                    MediaStore.Audio.Media.ARTIST to artist, MediaStore.Audio.Media.DURATION to 185_900L,
                    MediaStore.Audio.Media.DISPLAY_NAME to "$title.mp3", MediaStore.Audio.Media.DATE_ADDED to added,
                    MediaStore.Audio.Media.DATE_MODIFIED to added,
                )
                // Values are emitted in the caller's projection order, so the cursor matches
                // whatever columns the app asked for.
                cursor.addRow(projection!!.map { values[it] })
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Robolectric creates the provider instance itself, so the rows reach it through this
             * shared field, which must be set before setupContentProvider.
             */
            var library: List<Triple<String, String, Long>> = emptyList()
        }
    }

    private fun installLibrary(grant: Boolean) {
        AudioLibrary.library = rows
        // Registered under MediaStore.AUTHORITY, so every MediaStore query made through the app's
        // resolver lands in AudioLibrary.
        Robolectric.setupContentProvider(AudioLibrary::class.java, MediaStore.AUTHORITY)
        val storage = AppTestSupport.context.getSystemService(StorageManager::class.java)
        // Gives the storage manager a mounted, primary, emulated volume to report alongside the
        // library.
        shadowOf(storage).addStorageVolume(
            StorageVolumeBuilder("primary", File("/storage/emulated/0"), "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build()
        )
        if (grant) shadowOf(AppTestSupport.context as Application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Every media source reports 185 900 ms, matching the DURATION column, with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(185_900, 0) }
    }

    @Test
    fun musicListSortsSearchesPlaysAndTheCardFollows() {
        installLibrary(grant = true)
        val scenario = AppTestSupport.launchActivated(rule)
        val media = AppTestSupport.repository(scenario).media
        rule.onNodeWithContentDescription("Music list").performClick()
        AppTestSupport.settle(rule) { media.deviceTracks.value.size == 3 }
        // The default order is A–Z by title, whatever order the provider returned the rows in.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), media.deviceTracks.value.map { it.title })
        rule.onNodeWithText("Z–A").performClick()
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), media.deviceTracks.value.map { it.title })
        rule.onNodeWithText("Newest").performClick()
        // Newest first by date added: Alpha (300), then Charlie (200), then Bravo (100).
        assertEquals(listOf("Alpha", "Charlie", "Bravo"), media.deviceTracks.value.map { it.title })

        // "citra" matches only Charlie's artist, Citra, so the search looks at the artist as well
        // as the title and ignores case.
        rule.onNodeWithText("Search").performTextInput("citra")
        rule.onNodeWithText("Bravo").assertDoesNotExist()
        rule.onNodeWithText("Charlie").performClick()
        assertTrue(media.state.value.playing)
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Charlie").assertExists()

        // Bravo follows Charlie in the Newest order, so Next track walks the full sorted list
        // rather than the one-row search result.
        rule.onNodeWithContentDescription("Next track").performClick()
        assertEquals("Bravo", media.state.value.title)
        rule.onNodeWithText("Bravo").assertExists()
        rule.onNodeWithContentDescription("Play / pause").performClick()
        assertFalse(media.state.value.playing)
        rule.onNodeWithContentDescription("Play / pause").performClick()
        assertTrue(media.state.value.playing)
    }

    @Test
    fun pickedFileJoinsTheList() {
        installLibrary(grant = true)
        val scenario = AppTestSupport.launchActivated(rule)
        val media = AppTestSupport.repository(scenario).media
        rule.onNodeWithContentDescription("Music list").performClick()
        rule.onNodeWithText("Pick files").performClick()
        val picked = Uri.parse("content://usb/Road%20Trip.mp3")
        scenario.onActivity { activity ->
            var started = shadowOf(activity).nextStartedActivityForResult
            // Skips any other activities the screen started for a result until it reaches the
            // document picker.
            while (started.intent.action != Intent.ACTION_OPEN_DOCUMENT) started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // Three library tracks plus the picked file.
        AppTestSupport.settle(rule) { media.deviceTracks.value.size == 4 }
        // The list shows "Road Trip" for a URI whose last segment is Road%20Trip.mp3.
        rule.onNodeWithText("Road Trip").assertExists()

        // The file has gone from the stick: its player is released and audio focus handed back.
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records each player created from here on, so players ends up holding only the one made
        // for the next click.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Setting the data source of this URI to throw IOException makes loading the picked file
        // fail, as if it had been taken off the stick.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppTestSupport.context, picked), IOException("gone"))
        rule.onNodeWithText("Road Trip").performClick()
        assertEquals("Tidak dapat memutar file audio ini", media.state.value.artist)
        // single() also checks that exactly one player was created; END is the state a player
        // reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertNotNull(shadowOf(AppTestSupport.context.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun playWithNothingOffersTheListWhichAsksForAudioPermission() {
        installLibrary(grant = false)
        val scenario = AppTestSupport.launchActivated(rule)
        rule.onNodeWithContentDescription("Play / pause").performClick()
        // More than one node can carry this text, so the first is clicked.
        rule.onAllNodesWithText("Music list")[0].performClick()
        rule.waitForIdle()
        // With READ_MEDIA_AUDIO not granted, opening the list must ask for it.
        scenario.onActivity { activity ->
            assertTrue(Manifest.permission.READ_MEDIA_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
    }
}
