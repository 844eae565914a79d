/*
 * Wraps the repository's dismissal of a single notification as a function that takes that
 * notification's id string.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.DashboardRepository

internal class DismissNotificationFunction(
    private val repository: DashboardRepository,
) : ((String) -> Unit) {
    override operator fun invoke(notificationId: String) = repository.dismissNotification(notificationId)
}
