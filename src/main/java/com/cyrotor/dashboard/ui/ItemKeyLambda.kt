/*
 * Turns a per-notification key function into an index lookup, reading the notification at that
 * position.
 */
package com.cyrotor.dashboard.ui

import com.cyrotor.dashboard.data.AppNotification

internal class ItemKeyLambda(
    private val key: (AppNotification) -> Any,
    private val items: List<AppNotification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
