/*
 * Draws a dismissible seatbelt reminder as a rounded, bordered banner row: an icon, a bold title
 * over a muted subtitle, and a ring progress close control. The caller owns both the progress
 * state and the dismiss action, so this composable only reads and reports. The
 * AnimatedVisibilityScope receiver means it can only be called from inside that scope's content.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Seatbelt reminder banner; tapping anywhere on it dismisses the notice.
@Composable
internal fun AnimatedVisibilityScope.DashboardScreenSeatbeltContent(
    palette: DashboardColors,
    onDismissSeatbeltNotice: () -> Unit,
    seatbeltProgress: MutableFloatState,
) {
    // Clip comes before background so the gradient is rounded, and clickable comes before padding
    // so taps on the padding also count. The same accent colour is used for the border and the
    // ring.
    Row(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(size = 18.dp))
            .background(brush = Brush.linearGradient(colors = listOf(palette.panel, palette.panel.copy(alpha = 0.96f))))
            .border(width = 1.8.dp, color = Color(4294286859L), shape = RoundedCornerShape(size = 18.dp))
            .clickable(onClick = { onDismissSeatbeltNotice() })
            .padding(
                horizontal = 20.dp,
                vertical = 10.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeatbeltGraphicIcon()
        Spacer(modifier = Modifier.width(width = 14.dp))
        // The column is sized by its text, so a long subtitle widens the banner rather than
        // wrapping against a fixed width.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiText("Kenakan Sabuk Pengaman"),
                color = palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = uiText("Jangan lupa pasang seatbelt demi keselamatan perjalanan Anda"),
                color = palette.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(modifier = Modifier.width(width = 16.dp))
        // Reading floatValue here subscribes this composable to the state, so every progress
        // change recomposes the banner and redraws the ring.
        BannerRingProgressClose(
            progress = seatbeltProgress.floatValue,
            accentColor = Color(4294286859L),
            textColor = palette.muted,
        )
    }
}
