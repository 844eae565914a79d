/*
 * Wraps the device music list dialog in a rounded, tonally elevated Material surface that covers
 * nine tenths of the available width and height. An instance is built with all of the dialog's
 * state and callbacks. Invoking it as a composable passes every one of them unchanged to
 * DeviceMusicListDialogBody inside the surface. Because the fields are read-only, an instance
 * shows fixed values and new state needs a new instance.
 */
package com.cyrotor.dashboard

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.DeviceTrack
import com.cyrotor.dashboard.data.TrackSortMode
import java.text.SimpleDateFormat

/**
 * searchQuery is the only field that can change after construction, being a shared MutableState.
 * Both tracks and filteredTracks are taken as given; nothing here derives one from the other.
 */
internal class DeviceMusicListDialogContent(
    private val isScanning: Boolean,
    private val tracks: List<DeviceTrack>,
    private val onPickFiles: () -> Unit,
    private val onRescan: () -> Unit,
    private val onDismiss: () -> Unit,
    private val sortMode: TrackSortMode,
    private val onChangeSortMode: (TrackSortMode) -> Unit,
    private val shuffleEnabled: Boolean,
    private val onToggleShuffle: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val filteredTracks: List<DeviceTrack>,
    private val currentTrack: DeviceTrack?,
    private val dateFormat: SimpleDateFormat,
    private val onTogglePlayPause: () -> Unit,
    private val onSelectTrack: (DeviceTrack) -> Unit,
    private val isPlaying: Boolean,
    private val onOpenDefaultApp: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // With fractions of 0.9, a 400dp-wide parent gives a 360dp-wide surface.
        val modifier = Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.9f)
        val shape = RoundedCornerShape(20.dp)
        val surfaceColor = MaterialTheme.colorScheme.surface
        // In Material 3, tonal elevation blends a tint into the surface color, so 8dp sets the
        // panel apart from what lies behind it.
        val tonalElevation = 8.dp
        Surface(
            modifier = modifier,
            shape = shape,
            color = surfaceColor,
            tonalElevation = tonalElevation,
            content = {
                DeviceMusicListDialogBody(
                    isScanning = this.isScanning,
                    tracks = this.tracks,
                    onPickFiles = this.onPickFiles,
                    onRescan = this.onRescan,
                    onDismiss = this.onDismiss,
                    sortMode = this.sortMode,
                    onChangeSortMode = this.onChangeSortMode,
                    shuffleEnabled = this.shuffleEnabled,
                    onToggleShuffle = this.onToggleShuffle,
                    searchQuery = this.searchQuery,
                    filteredTracks = this.filteredTracks,
                    currentTrack = this.currentTrack,
                    dateFormat = this.dateFormat,
                    onTogglePlayPause = this.onTogglePlayPause,
                    onSelectTrack = this.onSelectTrack,
                    isPlaying = this.isPlaying,
                    onOpenDefaultApp = this.onOpenDefaultApp
                )
            }
        )
    }
}
