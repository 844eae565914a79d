/*
 * Defines light and dark dashboard palettes, which share the same six colour roles. A static
 * composition local holds the active palette and falls back to dark when nothing provides one.
 * getColors reads it for the composable being drawn.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light palette, with a pale grey background and white panels.
 */
internal val LightDashboardColors = DashboardColors(
    background = Color(0xFFEEF1F5),
    panel = Color(0xFFFFFFFF),
    edge = Color(0xFFD5DBE3),
    text = Color(0xFF111827),
    muted = Color(0xFF5B6472),
    accent = Color(0xFF0B74DE)
)

/**
 * Dark palette, used as the default.
 */
internal val DarkDashboardColors = DashboardColors(
    background = Color(0xFF0B0F14),
    panel = Color(0xFF151B23),
    edge = Color(0xFF2A3340),
    text = Color(0xFFF3F5F8),
    muted = Color(0xFF9AA5B4),
    accent = Color(0xFF38BDF8)
)

/** The palette of the screen being drawn; MainActivity provides it from settings.light. */
internal val LocalDashboardColors = staticCompositionLocalOf { DarkDashboardColors }

/**
 * Reads the nearest provided palette, or the dark palette if none is provided.
 */
@Composable
internal fun getColors(): DashboardColors = LocalDashboardColors.current
