/*
 * Binds one notification to the dismiss callback, passing only its id when invoked.
 */
package com.cyrotor.dashboard.ui

import com.cyrotor.dashboard.data.AppNotification

internal class NotificationDismissClick(
    private val onDismissItem: (String) -> Unit,
    private val item: AppNotification,
) : Function0<Unit> {
    override fun invoke() {
        onDismissItem(item.id)
    }
}
