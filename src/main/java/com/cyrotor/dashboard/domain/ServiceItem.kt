/*
 * Models one maintenance reminder that can be tracked by a due date, a target distance, or both.
 * isDue and isNearDue decide its state, remainingDays and remainingKm measure what is left, and
 * formatRemaining turns these into a short Indonesian or English label. A disabled item is never
 * due or near due.
 */
package com.cyrotor.dashboard.domain

data class ServiceItem(
    val type: ServiceType,
    val enabled: Boolean = true,
    val dueEpochMs: Long? = null,
    val intervalMonths: Int = 6,
    // Distance tracking mode (when set)
    val targetDistanceKm: Double? = null,
    val setAtEpochMs: Long? = null,
    val currentDrivenKm: Double = 0.0
) {
    /** Returns the remaining km, clamped at 0.0 */
    fun remainingKm(): Double? =
        targetDistanceKm?.let { (it - currentDrivenKm).coerceAtLeast(0.0) }

    fun isDue(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) return false
        val byDate = dueEpochMs != null && nowEpochMs >= dueEpochMs
        val byDist = targetDistanceKm != null && currentDrivenKm >= targetDistanceKm
        return byDate || byDist
    }

    fun isNearDue(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        // An item that is already due is not also near due, so the two states never overlap.
        if (!enabled || isDue(nowEpochMs)) return false
        val days = remainingDays(nowEpochMs)
        val remKm = remainingKm()
        // Define "near" threshold as 20% of target or at most 150 km
        val nearKmThreshold = targetDistanceKm?.let { minOf(150.0, it * 0.20) } ?: 0.0
        // Example: a 1000 km target gives a threshold of min(150, 200) = 150, so 900 km driven
        // (100 left) is near due; nothing counts before any distance is driven.
        val nearKm = targetDistanceKm != null && remKm != null && currentDrivenKm > 0.0 && remKm > 0.0 && remKm <= nearKmThreshold
        return (days != null && days in 1..7) || nearKm
    }

    fun remainingDays(nowEpochMs: Long = System.currentTimeMillis()): Int? {
        if (!enabled || dueEpochMs == null) return null
        val diff = dueEpochMs - nowEpochMs
        // Rounds up, so 1 ms left counts as 1 day, and an overdue item gives zero or a negative
        // count.
        val days = diff / 86_400_000.0
        return kotlin.math.ceil(days).toInt()
    }

    fun formatRemaining(nowEpochMs: Long = System.currentTimeMillis(), indonesian: Boolean = true): String {
        val km = remainingKm()
        val days = remainingDays(nowEpochMs)

        // Due state takes priority over both counts; when distance is tracked, the label keeps the
        // km unit.
        if (isDue(nowEpochMs)) {
            return if (km != null) {
                if (indonesian) "0 km (Jatuh Tempo)" else "0 km (Due)"
            } else {
                if (indonesian) "Jatuh Tempo" else "Due"
            }
        }

        if (km != null) {
            // From 10 km up the value is truncated, so 12.7 shows "12 km"; below that it has one
            // decimal in US locale, giving a dot separator.
            return if (km >= 10) "${km.toInt()} km" else String.format(java.util.Locale.US, "%.1f km", km)
        }

        if (days != null) {
            return if (indonesian) "$days hari" else "$days days"
        }

        return if (indonesian) "Segera Servis" else "Service Soon"
    }
}
