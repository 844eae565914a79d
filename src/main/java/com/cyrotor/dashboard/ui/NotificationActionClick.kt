/*
 * Binds one notification to the action callback, forwarding it unchanged when invoked without
 * arguments.
 */
package com.cyrotor.dashboard.ui

import com.cyrotor.dashboard.data.AppNotification

internal class NotificationActionClick(
    private val onActionClick: (AppNotification) -> Unit,
    private val item: AppNotification,
) : Function0<Unit> {
    override fun invoke() {
        onActionClick(item)
    }
}
