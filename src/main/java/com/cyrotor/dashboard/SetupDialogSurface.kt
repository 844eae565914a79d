/*
 * Wraps the setup dialog's content in a rounded, elevated Material surface that fills most of the
 * available space. Every state, launcher and piece of data the content needs is held here and
 * handed unchanged to SetupDialogContent when invoked inside a composition. The MutableState
 * objects are passed by reference, so writes to them reach whoever created them.
 */
package com.cyrotor.dashboard

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.OfflineMaps
import com.cyrotor.dashboard.data.OfflineRegion
import com.cyrotor.dashboard.data.VehicleSettings
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.SavedPlace

/**
 * Constructor parameters map one-to-one onto SetupDialogContent's positional arguments, so
 * reordering one list without the other silently misroutes values where types coincide, such as
 * name, detail, transmission and themeMode, all MutableState<String>.
 */
internal class SetupDialogSurface(
    private val saveAndDismiss: () -> Unit,
    private val tab: MutableIntState,
    private val activity: MainActivity,
    private val name: MutableState<String>,
    private val detail: MutableState<String>,
    private val transmission: MutableState<String>,
    private val themeMode: MutableState<String>,
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val backupExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val backupImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val backupStatusMessage: MutableState<String?>,
    private val locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val savedPlaces: List<SavedPlace>,
    private val currentFix: Fix?,
    private val homeRequest: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val offlinePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val offline: OfflineMaps,
    private val vehicle: VehicleSettings,
    private val offlineMessage: State<String>,
    private val offlineRegion: State<OfflineRegion?>,
    private val offlineBusy: State<Boolean>,
    private val showMapLicenses: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the theme's color here means a change to MaterialTheme recomposes the surface
        // with the new color.
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Takes 95 percent of the available width and height; a 1000 by 600 dp space, for example,
        // gives a 950 by 570 dp surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.95f),
            shape = RoundedCornerShape(20.dp),
            color = surfaceColor,
            tonalElevation = 6.dp,
            content = { SetupDialogContent(
                saveAndDismiss, tab, activity, name, detail, transmission, themeMode, imagePicker, backupExportLauncher, backupImportLauncher, backupStatusMessage, locationPermission, savedPlaces, currentFix, homeRequest, offlinePicker, offline, vehicle, offlineMessage, offlineRegion, offlineBusy, showMapLicenses
            ) },
        )
    }
}
