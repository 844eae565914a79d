package com.cyrotor.dashboard.data

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.cyrotor.dashboard.DashboardApp
import com.cyrotor.dashboard.ApiCompat
import com.cyrotor.dashboard.R
import com.cyrotor.dashboard.ui.translate

/**
 * Foreground service that keeps GPS and trip tracking alive while driving: it holds an ongoing
 * notification and starts the repository's GPS.
 */
class DriveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val dashboard = (application as DashboardApp).dashboard
        val text = translate("Monitoring GPS and selected vehicle connections", dashboard.settings.value.indonesian)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                ApiCompat.notificationChannel(CHANNEL_ID, "Drive", NotificationManager.IMPORTANCE_LOW)
            )
            ApiCompat.notificationBuilder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_astra)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(text)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        dashboard.startGps()
        return START_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "drive"
        const val NOTIFICATION_ID = 1
    }
}
