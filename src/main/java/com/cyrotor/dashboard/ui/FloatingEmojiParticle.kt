package com.cyrotor.dashboard.ui

/** One emoji particle's rendering inputs, fixed at spawn. */
internal data class FloatingEmojiParticle(
    val id: Long,
    val emoji: String,
    val spawnAngleRad: Double,
    val directionIndex: Int,
    val spawnTimeMs: Long,
    val driftXOffsetDp: Float,
    val riseDistanceDp: Float,
    val durationMs: Long = 6_000L
)
