/*
 * Draws one notification card inside a lazy list. The invoke operator looks up the notification by
 * index and picks an icon from its type. It then renders a tappable card whose background, icon
 * tint and title weight differ for read and unread items. The list and both callbacks are fixed at
 * construction, so every index passed in must fall within that list.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrotor.dashboard.data.AppNotification
import com.cyrotor.dashboard.data.NotificationType

/**
 * Holds the notification list alongside the tap and dismiss callbacks; the dismiss callback takes
 * a String rather than the whole notification.
 */
internal class NotificationItemContent(
    private val items: List<AppNotification>,
    private val onActionClick: (AppNotification) -> Unit,
    private val onDismissItem: (String) -> Unit,
) {

    /**
     * Runs as an extension on LazyItemScope so the card can be emitted as a lazy list item; an
     * index outside items makes the list lookup throw.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val notif = items[index]
        // This when is an expression with no else branch, so it must cover every NotificationType;
        // a new enum entry stops it compiling until an icon is chosen.
        val icon = when (notif.type) {
            NotificationType.MAP_DOWNLOAD -> Icons.Outlined.Map
            NotificationType.SERVICE_DUE -> Icons.Outlined.Build
            NotificationType.APP_UPDATE -> Icons.Outlined.SystemUpdate
            NotificationType.ADMIN_MESSAGE -> Icons.Outlined.NotificationsActive
        }
        // The 12 dp radius is applied to the Surface below, so its tinted background gets rounded
        // corners.
        val cardShape = RoundedCornerShape(12.dp)

        // Tapping the card hands the whole notification to the action callback. Read items use
        // surfaceVariant at 30% alpha and unread ones primaryContainer at 35%, so unread cards
        // stand out.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = NotificationActionClick(onActionClick, notif)),
            shape = cardShape,
            color = if (notif.read) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
        ) {
            // Children are centered vertically so the icon and dismiss button line up with the
            // text column even when the message wraps.
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative icon with no content description; unread items tint it primary and
                // read items onSurfaceVariant.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (notif.read) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the icon, spacer and
                // dismiss button, so long text wraps instead of pushing the button off the card.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Unread titles are bold and read ones medium weight, matching the card color
                    // change.
                    Text(
                        text = notif.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (notif.read) FontWeight.Medium else FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = notif.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The dismiss button has its own click handler, separate from the card tap, and is
                // the only element here with a content description.
                IconButton(
                    onClick = NotificationDismissClick(onDismissItem, notif),
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Dismiss",
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
