/*
 * Holds limits for coolant temperature and remaining range and maps each reading to a Severity.
 * parse rejects non-numeric text or any set that fails valid; coolant and range return null for
 * missing or out-of-range readings.
 */
package com.cyrotor.dashboard.domain

data class StatusThresholds(
    val coolantYellow: Int = 100,
    val coolantRed: Int = 110,
    val rangeYellow: Int = 100,
    val rangeRed: Int = 50
) {
    /**
     * For coolant, yellow must be below red; for range, yellow must be above red. Coolant worsens
     * as it rises and range as it falls.
     */
    val valid: Boolean
        get() = coolantYellow in 40..214 &&
            coolantRed in (coolantYellow + 1)..215 &&
            rangeRed in 0..1999 &&
            rangeYellow in (rangeRed + 1)..2000

    fun coolant(value: Int?): Severity? = when {
        value == null || value !in -40..215 -> null
        value >= coolantRed -> Severity.RED
        value >= coolantYellow -> Severity.YELLOW
        else -> Severity.GREEN
    }

    fun range(value: Int?): Severity? = when {
        value == null || value < 0 -> null
        // With the defaults, 50 is RED, 60 is YELLOW and 101 is GREEN.
        value <= rangeRed -> Severity.RED
        value <= rangeYellow -> Severity.YELLOW
        else -> Severity.GREEN
    }

    companion object {
        fun parse(
            coolantYellow: String,
            coolantRed: String,
            rangeYellow: String,
            rangeRed: String
        ): StatusThresholds? {
            val parsed = StatusThresholds(
                coolantYellow.toIntOrNull() ?: return null,
                coolantRed.toIntOrNull() ?: return null,
                rangeYellow.toIntOrNull() ?: return null,
                rangeRed.toIntOrNull() ?: return null
            )
            return parsed.takeIf { it.valid }
        }
    }
}
