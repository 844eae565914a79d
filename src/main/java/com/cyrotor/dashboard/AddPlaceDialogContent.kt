/*
 * Places the add-place form inside a rounded, elevated Material surface sized for a dialog. The
 * class only holds the caller's state holders and callbacks. Each time invoke runs during
 * composition, it builds a new AddPlaceDialogForm from them and calls it at once, so the form
 * edits the caller's own state and reports back through onDismiss and onSave.
 */
package com.cyrotor.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.SavedPlace

/** Rounded surface that hosts the add-place form inside the dialog. */
internal class AddPlaceDialogContent(
    private val nameState: MutableState<String>,
    private val currentFix: Fix?,
    private val latTextState: MutableState<String>,
    private val lonTextState: MutableState<String>,
    private val showCityPickerState: MutableState<Boolean>,
    private val showPinPickerState: MutableState<Boolean>,
    private val radiusTextState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (SavedPlace) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The width fraction takes 90 percent of the available width, e.g. 360 dp in a 400 dp
        // window, while the height follows the form's content.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            // Arguments are positional, so their order must match the form's constructor; swapping
            // two String states would still compile.
            AddPlaceDialogForm(
                nameState,
                currentFix,
                latTextState,
                lonTextState,
                showCityPickerState,
                showPinPickerState,
                radiusTextState,
                onDismiss,
                onSave
            )()
        }
    }
}
