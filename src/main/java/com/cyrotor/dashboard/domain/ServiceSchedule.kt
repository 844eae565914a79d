package com.cyrotor.dashboard.domain

import java.util.Calendar

/** Adds `months` (1–99) to `now` and returns the new deadline in epoch millis. */
fun serviceDueDate(now: Long, months: Int): Long {
    // Any value outside 1..99 throws IllegalArgumentException.
    require(months in 1..99)
    // Uses the default time zone. Calendar clamps to month end, so Jan 31 plus 1 gives Feb 28 or
    // 29.
    return Calendar.getInstance()
        .apply { timeInMillis = now; add(Calendar.MONTH, months) }
        .timeInMillis
}
