/*
 * Renders a text button labelled Close that runs the supplied dismiss callback.
 */
package com.cyrotor.dashboard

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Dismiss button of the apps dialog. */
internal class AppsDialogButton(private val dismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Closing the dialog is left entirely to the caller's callback.
        TextButton(onClick = dismiss) {
            Text("Close")
        }
    }
}
