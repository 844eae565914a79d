/*
 * Draws the stored label as 12 sp text, exactly as given and without uiText. The RowScope receiver
 * limits calls to Row content.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ServiceScheduleLabel(
    private val label: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            label,
            fontSize = 12.sp
        )
    }
}
