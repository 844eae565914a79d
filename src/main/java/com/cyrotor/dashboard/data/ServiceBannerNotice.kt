/*
 * Title and message for a service banner, plus a red-overdue flag.
 */
package com.cyrotor.dashboard.data

data class ServiceBannerNotice(
    val title: String,
    val message: String,
    val isRedOverdue: Boolean
)
