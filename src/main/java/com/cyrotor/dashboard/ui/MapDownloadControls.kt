/*
 * Two composables read one shared MapDownloads object and render its state flow. That object is
 * either passed in or fetched with MapDownloads.get(context). MapDownloadControls shows the
 * current choice, its stage, progress and action buttons, plus a chooser dialog with an island tab
 * and a searchable city tab. Picking an entry calls download and closes the dialog.
 * MapInstallPrompt shows a dialog only when the download is READY and canInstall is set, then
 * hands the install to OfflineMaps. Every action goes back through methods on the shared object;
 * these composables hold only dialog, tab and search-text state themselves.
 */
package com.cyrotor.dashboard.ui

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyrotor.dashboard.data.MapDownloadStage
import com.cyrotor.dashboard.data.MapDownloads
import com.cyrotor.dashboard.data.OfflineMaps
import com.cyrotor.dashboard.data.indonesiaMaps
import com.cyrotor.dashboard.data.indonesianCities

/**
 * Map download controls. The state lives in [MapDownloads], so leaving this UI
 * does not cancel or pause Android's current download or installation.
 */
@Composable
fun MapDownloadControls(downloads: MapDownloads? = null) {
    val context = LocalContext.current
    // A non-null argument is used as is. Otherwise the lookup is remembered per context, so
    // recomposition does not repeat it.
    val shared = downloads ?: remember(context) { MapDownloads.get(context) }
    // The flow is collected only while the lifecycle is at least started, and each new state
    // recomposes this function.
    val state by shared.state.collectAsStateWithLifecycle()
    // This dialog, tab and query state is remembered locally, so it resets when the composable
    // leaves composition, unlike the shared download state.
    var choosing by remember { mutableStateOf(false) }
    var downloadTab by remember { mutableIntStateOf(0) }
    var cityQuery by remember { mutableStateOf("") }
    // Only DOWNLOADING and WAITING count as active, so the progress section is hidden for READY,
    // INSTALLING, FAILED and IDLE.
    val active = state.stage in setOf(MapDownloadStage.DOWNLOADING, MapDownloadStage.WAITING)

    // The Surface wraps only the title; the controls below are emitted directly into the caller's
    // layout.
    Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(uiText("Map Download"), style = MaterialTheme.typography.titleSmall)
        }
    }
    // Enabled only in IDLE or FAILED, so a new region cannot be chosen while one is downloading,
    // waiting, ready or installing.
    OutlinedButton(onClick = { choosing = true },
        enabled = state.stage in setOf(MapDownloadStage.IDLE, MapDownloadStage.FAILED)) {
        Text(uiText("Download Map"))
    }
    state.choice?.let {
        Text(it.name, style = MaterialTheme.typography.titleSmall)
        // Any stage not listed, such as IDLE, maps to an empty string under the map name.
        val status = when (state.stage) {
            MapDownloadStage.DOWNLOADING -> "Downloading map"
            MapDownloadStage.WAITING -> "Waiting for network / Android download service"
            MapDownloadStage.READY -> "Download complete · ready to install"
            MapDownloadStage.INSTALLING -> "Installing map"
            MapDownloadStage.FAILED -> "Download failed"
            else -> ""
        }
        Text(uiText(status), style = MaterialTheme.typography.bodySmall)
    }
    if (active) {
        // A positive total means the size is known, so the bar is determinate. For example, 50 MB
        // of 200 MB gives 0.25. The clamp keeps 210 of 200 at 1.0.
        if (state.total > 0) {
            val progress = { state.bytes.toFloat() / state.total.toFloat() }
            LinearProgressIndicator(progress = { progress().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth())
            Text("${Formatter.formatFileSize(context, state.bytes)} / ${Formatter.formatFileSize(context, state.total)}",
                style = MaterialTheme.typography.bodySmall)
        } else {
            // With an unknown total, the bar is indeterminate and only the bytes received so far
            // are shown.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(Formatter.formatFileSize(context, state.bytes), style = MaterialTheme.typography.bodySmall)
        }
    }
    if (state.message.isNotBlank()) Text(uiText(state.message), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.stage == MapDownloadStage.READY) Button(onClick = shared::askToInstall) { Text(uiText("Install Map")) }
        // Retry restarts the download with the same choice that failed.
        if (state.stage == MapDownloadStage.FAILED && state.choice != null) TextButton(onClick = { shared.download(state.choice!!) }) { Text(uiText("Retry")) }
        // A non-negative id is the condition for offering cancel, which is hidden only during
        // INSTALLING. In READY the same cancel call is labeled as deleting the finished download.
        if (state.id >= 0 && state.stage != MapDownloadStage.INSTALLING) {
            TextButton(onClick = shared::cancel) {
                Text(uiText(if (state.stage == MapDownloadStage.READY) "Delete download" else "Cancel download"))
            }
        }
    }

    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = { TextButton(onClick = { choosing = false }) { Text(uiText("Close")) } },
            title = { Text(uiText("Download Map")) },
            text = {
                Column(modifier = Modifier.heightIn(max = 380.dp)) {
                    // The selected tab is remembered outside the dialog, so it is kept when the
                    // dialog is closed and reopened. Index 0 lists islands and index 1 lists
                    // cities.
                    TabRow(selectedTabIndex = downloadTab) {
                        listOf("Pulau", "Kota").forEachIndexed { i, label ->
                            Tab(selected = downloadTab == i, onClick = { downloadTab = i },
                                text = { Text(label) })
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // weight(1f) inside the 380 dp height cap lets this list take the remaining
                    // height and scroll, while the tabs stay fixed above it.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
            if (downloadTab == 0) {
                Text(
                    uiText("Download one island at a time. Internet and storage are required; maps can be large. Installation starts only after you confirm."),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                // Each island button starts its download and closes the chooser in one click.
                indonesiaMaps.forEach { map ->
                    OutlinedButton(onClick = { shared.download(map); choosing = false },
                        modifier = Modifier.fillMaxWidth()) {
                        Text(map.name)
                    }
                }
            } else {
                OutlinedTextField(
                    value = cityQuery, onValueChange = { cityQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Cari kota…") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                )
                Spacer(Modifier.height(4.dp))
                // The filter reruns only when the query changes. A blank query shows every city.
                // Otherwise the trimmed text is matched case-insensitively as a substring of the
                // city or province name, so " jawa " matches every city whose province contains
                // "Jawa".
                val results = remember(cityQuery) {
                    if (cityQuery.isBlank()) indonesianCities
                    else cityQuery.trim().let { q ->
                        indonesianCities.filter {
                            it.cityName.contains(q, ignoreCase = true) ||
                                it.province.contains(q, ignoreCase = true)
                        }
                    }
                }
                if (results.isEmpty()) {
                    Text(uiText("Kota tidak ditemukan"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    results.forEach { city ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // A city has no download of its own; it starts the download of its
                                // targetMapChoice.
                                shared.download(city.targetMapChoice); choosing = false
                            },
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(city.cityName)
                                Text(city.province, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The attribution line is shown under both tabs.
            Text("Mapsforge · © OpenStreetMap contributors", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

/**
 * Shows a confirmation dialog only when the shared download is READY and canInstall is true. Both
 * dismissing the dialog and pressing Later call later on the shared object. Installing is
 * delegated to OfflineMaps, and the install button stays disabled while OfflineMaps reports busy.
 */
@Composable
fun MapInstallPrompt(downloads: MapDownloads? = null) {
    val context = LocalContext.current
    val shared = downloads ?: remember(context) { MapDownloads.get(context) }
    val state by shared.state.collectAsStateWithLifecycle()
    // OfflineMaps is remembered per context like the download object, and its busy flow gates the
    // install button.
    val offline = remember(context) { OfflineMaps.get(context) }
    val busy by offline.busy.collectAsStateWithLifecycle()
    // Both flows are collected before this return, so the subscriptions stay in place while the
    // dialog is hidden and it can appear as soon as the state qualifies.
    if (state.stage != MapDownloadStage.READY || !state.canInstall) return
    AlertDialog(
        onDismissRequest = shared::later,
        confirmButton = {
            Button(onClick = { shared.install(offline) }, enabled = !busy) { Text(uiText("Install Map")) }
        },
        dismissButton = { TextButton(onClick = shared::later) { Text(uiText("Later")) } },
        title = { Text(uiText("Install downloaded map?")) },
        text = {
            Column {
                // If no choice is set, this line shows empty text.
                Text(state.choice?.name.orEmpty())
                if (state.total > 0) Text(Formatter.formatFileSize(context, state.total))
                Text(uiText("Download complete. Install this region for use without internet?"))
                if (state.message.isNotBlank()) Text(uiText(state.message))
                // This note explains why the install button is disabled while busy.
                if (busy) Text(uiText("Wait for the current map operation to finish"))
            }
        },
    )
}
