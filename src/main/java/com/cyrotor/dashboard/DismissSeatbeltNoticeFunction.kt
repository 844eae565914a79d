/*
 * Exposes the repository's seatbelt-notice dismissal as a no-argument function value that callers
 * can invoke.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.DashboardRepository

internal class DismissSeatbeltNoticeFunction(
    private val repository: DashboardRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.dismissSeatbeltNotice()
}
