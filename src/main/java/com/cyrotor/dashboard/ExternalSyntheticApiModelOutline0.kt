package com.cyrotor.dashboard

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import com.cyrotor.dashboard.data.DriveService

/** Static wrappers around framework APIs that need a newer API level. */
object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m() {
    }

    /**
     * AudioFocusRequest exists only from API 26, so callers check the SDK level first.
     */
    @JvmStatic
    fun m(i: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(i)
    }

    @JvmStatic
    fun m(mainActivity: MainActivity, intent: Intent): ComponentName? {
        // Needs API 26; the started service must then call startForeground promptly or the system
        // stops it.
        return mainActivity.startForegroundService(intent)
    }

    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m(context: Context, str: String): Notification.Builder {
        // Binds the notification to a channel id; the channel must exist before posting.
        return Notification.Builder(context, str)
    }

    @JvmStatic
    fun m(driveService: DriveService, i: Int, notification: Notification, i2: Int) {
        // The three-argument startForeground with a foreground service type needs API 29.
        driveService.startForeground(i, notification, i2)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
