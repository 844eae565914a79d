package com.cyrotor.dashboard.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The banner's countdown ring (1 = full, 0 = closing) around a close mark. */
@Composable
internal fun BannerRingProgressClose(progress: Float, accentColor: Color, textColor: Color) {
    Box(Modifier.size(34.dp).semantics { contentDescription = "Close" }, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.size(34.dp),
            color = accentColor,
            strokeWidth = 3.dp,
            trackColor = textColor.copy(alpha = 0.2f),
            strokeCap = StrokeCap.Round,
        )
        Text("✕", color = textColor, fontSize = 13.sp)
    }
}

/** A seated figure with a diagonal belt. */
@Composable
internal fun SeatbeltGraphicIcon() {
    val amber = Color(0xFFF59E0B)
    Canvas(Modifier.size(40.dp)) {
        val w = size.width
        drawCircle(amber, radius = w * 0.13f, center = Offset(w * 0.5f, w * 0.2f))
        drawRoundRect(amber, topLeft = Offset(w * 0.3f, w * 0.38f), size = androidx.compose.ui.geometry.Size(w * 0.4f, w * 0.5f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.1f), style = Stroke(w * 0.07f))
        drawLine(Color(0xFFEF4444), Offset(w * 0.3f, w * 0.4f), Offset(w * 0.7f, w * 0.85f), strokeWidth = w * 0.09f, cap = StrokeCap.Round)
    }
}

/** A spanner in a red (overdue) or amber (near due) disc. */
@Composable
internal fun ServiceWarningGraphicIcon(red: Boolean) {
    val color = if (red) Color(0xFFFF3B30) else Color(0xFFF59E0B)
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(40.dp)) { drawCircle(color.copy(alpha = 0.18f)) }
        Icon(Icons.Filled.Build, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
    }
}
