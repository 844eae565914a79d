/*
 * Holds a vehicle's dashboard preferences with first-run defaults, and decides whether the light
 * theme applies at a given hour.
 */
package com.cyrotor.dashboard.data

import com.cyrotor.dashboard.domain.StatusThresholds
import java.util.Calendar

data class VehicleSettings(
    val name: String = "Kendaraan Anda",
    val detail: String = "Pilih model & tahun",
    val image: String? = null,
    val light: Boolean = false,
    val themeMode: String = "AUTO",
    val transmission: String = "AUTOMATIC",
    val tankLiters: Double? = null,
    val weather: Boolean = true,
    val seatbeltReminder: Boolean = true,
    val indonesian: Boolean = true,
    val thresholds: StatusThresholds = StatusThresholds()
) {
    /**
     * LIGHT and DARK ignore the clock, while AUTO or any other value means light from 06:00
     * through 16:59; for example, hour 16 gives light and hour 17 gives dark.
     */
    fun isEffectiveLight(hourOfDay: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Boolean =
        when (themeMode) {
            "LIGHT" -> true
            "DARK" -> false
            else -> hourOfDay in 6..16
        }
}
