/*
 * Exposes the repository's mark-all-notifications-read action as a no-argument function value that
 * callers invoke.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.DashboardRepository

internal class MarkAllNotificationsReadFunction(
    private val repository: DashboardRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.markAllNotificationsRead()
}
