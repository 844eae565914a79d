/*
 * Fixed set of notification categories; their ordinals follow declaration order.
 */
package com.cyrotor.dashboard.data

enum class NotificationType {
    MAP_DOWNLOAD,
    SERVICE_DUE,
    APP_UPDATE,
    ADMIN_MESSAGE
}
