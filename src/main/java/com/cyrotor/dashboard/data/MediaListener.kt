package com.cyrotor.dashboard.data

import android.service.notification.NotificationListenerService

// Class ini dibutuhkan agar Android mengakui aplikasi kita sebagai "Notification Listener"
class MediaListener : NotificationListenerService()
