/*
 * Forwards unchanged to Android framework constructors and methods added in newer API levels,
 * returning whatever each underlying call returns.
 */
package com.cyrotor.dashboard

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import com.cyrotor.dashboard.data.DriveService

/** Static wrappers around framework APIs that need a newer API level. */
object ApiCompat {
    @JvmStatic
    fun m() {
    }

    /**
     * This Builder constructor needs API 26; focusGain is an AudioManager AUDIOFOCUS_GAIN
     * constant.
     */
    @JvmStatic
    fun audioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }

    /**
     * Needs API 26; the result is null when no matching service exists.
     */
    @JvmStatic
    fun startForegroundService(mainActivity: MainActivity, intent: Intent): ComponentName? {
        return mainActivity.startForegroundService(intent)
    }

    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * The channel-id constructor needs API 26.
     */
    @JvmStatic
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    /**
     * The three-argument startForeground needs API 29; the type is a ServiceInfo
     * foreground-service type constant.
     */
    @JvmStatic
    fun startForeground(driveService: DriveService, id: Int, notification: Notification, foregroundServiceType: Int) {
        driveService.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
