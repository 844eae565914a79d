/*
 * Exposes the repository's arrival-notice dismissal as a no-argument function value that callers
 * can invoke.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.DashboardRepository

internal class DismissArrivalNoticeFunction(
    private val repository: DashboardRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.dismissArrivalNotice()
}
