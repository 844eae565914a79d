package com.cyrotor.dashboard.data

/**
 * createdAtEpochMs defaults to construction time; new notifications start unread.
 */
data class AppNotification(
    val id: String,
    val type: NotificationType,
    val title: String,
    val message: String,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val read: Boolean = false,
    val actionType: String? = null,
    val actionUrl: String? = null,
)
