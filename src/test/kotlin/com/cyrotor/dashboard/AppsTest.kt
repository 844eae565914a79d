/*
 * Drives the launcher side of the app on a head-unit sized Robolectric device: the default-home
 * prompt, the list of launchable apps and the dock shortcuts. installApps must run before
 * launchActivated, so the package manager and role manager already hold the fake apps and the Home
 * role when MainActivity first reads them. Started activities are read back from Robolectric's
 * shadows in launch order, and each read consumes the next recorded intent, so the assertions have
 * to follow the order of the clicks.
 */
package com.cyrotor.dashboard

import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class AppsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = AppTestSupport.context as Application

    /** Two launchable apps, and a device with the Home role that this app does not hold. */
    private fun installApps() {
        // Making ROLE_HOME available without granting it leaves the app outside the role, which is
        // the case where the prompt must appear.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        val packages = shadowOf(app.packageManager)
        listOf("com.example.radio" to "Radio", "com.example.navi" to "Navi").forEach { (name, label) ->
            val component = ComponentName(name, "$name.Main")
            packages.addActivityIfNotPresent(component).nonLocalizedLabel = label
            // An activity is only listed once it has a MAIN/LAUNCHER filter; nonLocalizedLabel is
            // the text the list shows and the test clicks.
            packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun homePromptAppsListShortcutsAndMissingHandler() {
        installApps()
        val scenario = AppTestSupport.launchActivated(rule)
        rule.onNodeWithText("Jadikan Car Dashboard Sebagai Default Home Screen").assertExists()
        rule.onNodeWithText("Buka Pengaturan Launcher").performClick()
        scenario.onActivity { activity ->
            val actions = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
            assertTrue(actions.toString(), actions.any { it == "android.app.role.action.REQUEST_ROLE" || it == Settings.ACTION_HOME_SETTINGS })
        }

        rule.onNodeWithText("APPS").performClick()
        rule.onNodeWithText("Radio").assertExists()
        rule.onNodeWithText("Navi").performClick()
        assertEquals(ComponentName("com.example.navi", "com.example.navi.Main"), shadowOf(app).nextStartedActivity.component)
        rule.onNodeWithText("Android apps").assertDoesNotExist()

        rule.onNodeWithText("PHONE").performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)

        // From here startActivity throws when no activity resolves the intent, so the SETTINGS
        // shortcut finds no handler and the app has to fall back to the toast.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("SETTINGS").performClick()
        assertEquals("No Android app is available for this shortcut", ShadowToast.getTextOfLatestToast())
    }
}
