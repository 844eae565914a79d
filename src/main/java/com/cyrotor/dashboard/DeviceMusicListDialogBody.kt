package com.cyrotor.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.DeviceTrack
import com.cyrotor.dashboard.data.TrackSortMode
import com.cyrotor.dashboard.ui.uiText
import java.text.SimpleDateFormat

/** The device music list: pick, rescan, sort, shuffle, search, and the track rows. */
@Composable
internal fun DeviceMusicListDialogBody(
    isScanning: Boolean,
    tracks: List<DeviceTrack>,
    onPickFiles: () -> Unit,
    onRescan: () -> Unit,
    onDismiss: () -> Unit,
    sortMode: TrackSortMode,
    onChangeSortMode: (TrackSortMode) -> Unit,
    shuffleEnabled: Boolean,
    onToggleShuffle: () -> Unit,
    searchQuery: MutableState<String>,
    filteredTracks: List<DeviceTrack>,
    currentTrack: DeviceTrack?,
    dateFormat: SimpleDateFormat,
    onTogglePlayPause: () -> Unit,
    onSelectTrack: (DeviceTrack) -> Unit,
    isPlaying: Boolean,
    onOpenDefaultApp: () -> Unit,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(uiText("Music list") + " (${tracks.size})", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenDefaultApp) { Text(uiText("Open your music app")) }
            TextButton(onClick = onDismiss) { Text(uiText("Close")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onPickFiles) { Text(uiText("Pick files")) }
            OutlinedButton(onClick = onRescan, enabled = !isScanning) { Text(uiText("Rescan")) }
            listOf(
                TrackSortMode.NAME_ASC to "A–Z", TrackSortMode.NAME_DESC to "Z–A",
                TrackSortMode.DATE_NEWEST to "Newest", TrackSortMode.DATE_OLDEST to "Oldest",
            ).forEach { (mode, label) ->
                FilterChip(selected = sortMode == mode, onClick = { onChangeSortMode(mode) }, label = { Text(uiText(label)) })
            }
            FilterChip(selected = shuffleEnabled, onClick = onToggleShuffle, label = { Text(uiText("Shuffle")) })
        }
        OutlinedTextField(searchQuery.value, { searchQuery.value = it }, label = { Text(uiText("Search")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (isScanning) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (filteredTracks.isEmpty() && !isScanning) Text(uiText("No tracks found"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        val row = DeviceTrackItem(filteredTracks, currentTrack, dateFormat, onTogglePlayPause, onSelectTrack, isPlaying)
        val keys = LazyItemsKey({ it: DeviceTrack -> it.uri.toString() }, filteredTracks)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                count = filteredTracks.size,
                key = { index -> keys(index) ?: index },
                contentType = LazyItemsContentType(LazyItemsDefaultContentType, filteredTracks),
            ) { index -> row(this, index) }
        }
    }
}

/** A tap on the current row toggles play/pause; a tap on another row plays it. */
internal class TrackClickAction(
    private val isCurrent: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onSelect: (DeviceTrack) -> Unit,
    private val track: DeviceTrack,
) : () -> Unit {
    override fun invoke() {
        if (isCurrent) onTogglePlayPause() else onSelect(track)
    }
}

@Composable
internal fun TrackRowContent(isCurrent: Boolean, isPlaying: Boolean, track: DeviceTrack, addedDateText: String, durationText: String) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            when { isCurrent && isPlaying -> Icons.Filled.Pause; isCurrent -> Icons.Filled.PlayArrow; else -> Icons.Filled.MusicNote },
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(track.title, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist + addedDateText, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (durationText.isNotEmpty()) Text(durationText, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(48.dp))
    }
}
