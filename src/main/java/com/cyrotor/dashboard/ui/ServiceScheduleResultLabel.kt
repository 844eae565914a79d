/*
 * Draws the stored result label as 12 sp text after passing it through uiText, unlike
 * ServiceScheduleLabel. It needs a RowScope receiver.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ServiceScheduleResultLabel(
    private val label: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiText(label),
            fontSize = 12.sp
        )
    }
}
