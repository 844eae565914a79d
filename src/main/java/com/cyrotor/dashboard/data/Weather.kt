/*
 * Holds one weather reading and its status text; null fields mean there is no usable value.
 */
package com.cyrotor.dashboard.data

data class Weather(
    val temperature: Double? = null,
    val code: Int? = null,
    val message: String = "Enable weather in setup",
    val fetchedAt: Long = 0L,
    val isDay: Boolean? = null
)
