/*
 * Adapts a per-notification content-type function into an index lookup over a fixed notification
 * list.
 */
package com.cyrotor.dashboard.ui

import com.cyrotor.dashboard.data.AppNotification

internal class ItemContentTypeLambda(
    private val contentType: (AppNotification) -> Any?,
    private val items: List<AppNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
