/*
 * Wraps the notifications dialog body in a rounded, elevated surface. The class stores the
 * notification list and four callbacks, and calling the instance inside a composition passes each
 * of them unchanged to NotificationsDialogBody.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.AppNotification

class NotificationsDialogContent(
    private val notifications: List<AppNotification>,
    private val onActionClick: (AppNotification) -> Unit,
    private val onDismissItem: (String) -> Unit,
    private val onMarkAllRead: () -> Unit,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The surface is fixed at 460 dp wide. Its height follows the content but is capped at 480
        // dp, so any longer content has to fit or scroll within the body. The 6 dp tonal elevation
        // tints it against the theme surface color.
        Surface(
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 480.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            NotificationsDialogBody(
                notifications = notifications,
                onActionClick = onActionClick,
                onDismissItem = onDismissItem,
                onMarkAllRead = onMarkAllRead,
                onDismissRequest = onDismissRequest,
            )
        }
    }
}
