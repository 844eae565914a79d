package com.cyrotor.dashboard.ui

import androidx.compose.ui.graphics.Color

/** The dashboard's color palette. */
internal data class DashboardColors(
    val background: Color,
    val panel: Color,
    val edge: Color,
    val text: Color,
    val muted: Color,
    val accent: Color
)
