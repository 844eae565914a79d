/*
 * Shows a tappable geofence banner for an arrival or exit message. The message text decides the
 * style: if it contains "meninggalkan" in any case, it gets the exit accent, emoji and tag, and
 * otherwise the arrival ones. Tapping the row calls the dismiss callback. The shared progress
 * value is read and passed to BannerRingProgressClose along with the accent and muted colors.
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

/**
 * Satu pesan pendek + ring countdown + klik untuk tutup awal.
 */
@Composable
internal fun AnimatedVisibilityScope.ArrivalNoticeContent(
    arrivalNotice: String?,
    palette: DashboardColors,
    onDismissArrivalNotice: () -> Unit,
    arrivalProgress: MutableFloatState,
) {
    // A null notice emits nothing because the function returns before any layout.
    val msg = arrivalNotice ?: return
    // The substring check ignores case, so "Meninggalkan kantor" is an exit, while any other text,
    // even an empty one, gets the arrival style.
    val isExit =
        msg.contains("meninggalkan", ignoreCase = true)
    val accent =
        if (isExit) Color(0xFF38BDF8) else Color(0xFF22C55E)
    val emoji = if (isExit) "\ud83d\ude97" else "\ud83d\udccd"
    val tag =
        if (isExit) uiText("GEOFENCE · KELUAR LOKASI") else uiText("GEOFENCE · SAMPAI DI LOKASI")
    val shape = RoundedCornerShape(18.dp)
    // Both stops use the panel color, the second at 96% alpha, which gives a faint fade and no
    // change of hue.
    val grad = Brush.linearGradient(
        listOf(
            palette.panel,
            palette.panel.copy(alpha = 0.96f),
        ),
    )
    // Clip comes before background and border so both follow the rounded shape, and clickable
    // comes before padding so the padded area also responds to taps.
    Row(
        Modifier
            .clip(shape)
            .background(grad)
            .border(1.8.dp, accent, shape)
            .clickable(onClick = onDismissArrivalNotice)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 22.sp)
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = tag,
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            Text(
                text = msg,
                color = palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(16.dp))
        // Reading floatValue here ties this composable to the progress state, so each update
        // recomposes the banner.
        BannerRingProgressClose(
            arrivalProgress.floatValue,
            accent,
            palette.muted,
        )
    }
}
