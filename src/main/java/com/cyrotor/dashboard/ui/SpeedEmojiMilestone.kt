package com.cyrotor.dashboard.ui

/**
 * A speed band from [minSpeed] to [maxSpeed], with its [targetSpeed] and the
 * emojis shown in it.
 */
internal data class SpeedEmojiMilestone(
    val minSpeed: Double,
    val maxSpeed: Double,
    val targetSpeed: Double,
    val emojis: List<String>
)
