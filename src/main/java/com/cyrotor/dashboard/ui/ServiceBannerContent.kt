/*
 * Renders a tappable service warning banner, and draws nothing when there is no notice. The
 * notice's red-overdue flag selects one accent color, which is used for the border, the title and
 * the ring progress so they always match. Tapping anywhere on the banner calls onDismiss, and the
 * ring shows the shared progress state's current value.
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
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrotor.dashboard.data.ServiceBannerNotice

@Composable
internal fun AnimatedVisibilityScope.ServiceBannerContent(
    notice: ServiceBannerNotice?,
    palette: DashboardColors,
    onDismiss: () -> Unit,
    serviceProgress: MutableFloatState
) {
    // A null notice returns before any layout is emitted, so the banner produces no UI at all.
    val n = notice ?: return
    val red = n.isRedOverdue
    val borderColor = if (red) Color(0xFFFF3B30) else Color(0xFFF59E0B)

    // clickable comes after clip and border, so the ripple and hit area follow the rounded shape.
    // It comes before padding, so the padded margin is tappable too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(brush = Brush.linearGradient(listOf(palette.panel, palette.panel.copy(alpha = 0.96f))))
            .border(1.8.dp, borderColor, RoundedCornerShape(18.dp))
            .clickable { onDismiss() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ServiceWarningGraphicIcon(red)
        Spacer(Modifier.width(14.dp))

        // widthIn caps the text column at 680dp, so a long message wraps and is cut with an
        // ellipsis after two lines.
        Column(
            modifier = Modifier.widthIn(max = 680.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(n.title, color = borderColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                n.message,
                color = palette.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        Spacer(Modifier.width(16.dp))
        // floatValue is read during composition, so each change to the shared state recomposes the
        // banner and redraws the ring.
        BannerRingProgressClose(serviceProgress.floatValue, borderColor, palette.muted)
    }
}
