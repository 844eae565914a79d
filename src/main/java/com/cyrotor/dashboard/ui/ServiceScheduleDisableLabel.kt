/*
 * Shows the stored disable label as 11 sp text in the muted color from getColors(), after passing
 * it through uiText. It can only be invoked with a RowScope receiver.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ServiceScheduleDisableLabel(
    private val disableLabel: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiText(disableLabel),
            color = getColors().muted,
            fontSize = 11.sp
        )
    }
}
