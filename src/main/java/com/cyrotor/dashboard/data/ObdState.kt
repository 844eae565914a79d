/*
 * Snapshot of OBD readings; each reading defaults to null, connected to false and updatedAt to
 * zero.
 */
package com.cyrotor.dashboard.data

data class ObdState(
    val message: String = "Connect OBD Bluetooth",
    val connected: Boolean = false,
    val coolant: Int? = null,
    val consumption: Double? = null,
    val fuelPercent: Double? = null,
    val mil: Boolean? = null,
    val speed: Double? = null,
    val updatedAt: Long = 0
)
