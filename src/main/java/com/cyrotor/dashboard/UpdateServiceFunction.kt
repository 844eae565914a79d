/*
 * Passes a ServiceItem straight to the repository's updateService, exposed as a one-argument
 * function value that callers can invoke.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.DashboardRepository
import com.cyrotor.dashboard.domain.ServiceItem

internal class UpdateServiceFunction(
    private val repository: DashboardRepository,
) : ((ServiceItem) -> Unit) {
    override operator fun invoke(item: ServiceItem) = repository.updateService(item)
}
