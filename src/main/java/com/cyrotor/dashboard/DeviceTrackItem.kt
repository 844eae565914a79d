/*
 * Draws one row of a lazy track list. It takes the track at the given index, formats its duration
 * and date added, highlights the row when it is the current track, and passes the texts to
 * TrackRowContent inside a clickable rounded surface. Clicks go to a TrackClickAction built from
 * the row's current status, the two callbacks and the track.
 */
package com.cyrotor.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.DeviceTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DeviceTrackItem(
    private val items: List<DeviceTrack>,
    private val currentTrack: DeviceTrack?,
    private val dateFormat: SimpleDateFormat,
    private val onTogglePlayPause: () -> Unit,
    private val onSelectTrack: (DeviceTrack) -> Unit,
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same items
        // list.
        val track = items[index]
        // A track is current when its URI matches, or when both share the same non-zero id
        val isCurrent =
            currentTrack?.uri == track.uri || currentTrack != null && currentTrack.id != 0L && currentTrack.id == track.id
        // Integer division drops the remainder: 215999 ms becomes 215 seconds, shown as 3:35.
        // Anything under one second gives 0 and so an empty duration text.
        val durationSeconds = (track.durationMs / 1000).toInt()
        val durationText = if (durationSeconds > 0) {
            String.format(Locale.US, "%d:%02d", durationSeconds / 60, durationSeconds % 60)
        } else ""

        // addedAtSec is in seconds while Date takes milliseconds, hence the multiply. Zero or a
        // negative value yields no date and no separator.
        val addedDateText = if (track.addedAtSec > 0) {
            " · " + dateFormat.format(Date(track.addedAtSec * 1000L))
        } else ""

        val shape = RoundedCornerShape(12.dp)

        val containerColor = if (isCurrent) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            // Non-current rows get the surface variant at 45% alpha, so the current row's primary
            // container stands out.
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        }

        val modifier = Modifier
            .fillMaxWidth()
            .clip(shape)

        // The action is rebuilt only when the row's current status, a callback or the track
        // changes, and is reused across other recompositions.
        val onClick = remember(isCurrent, onTogglePlayPause, onSelectTrack, track) {
            TrackClickAction(isCurrent, onTogglePlayPause, onSelectTrack, track)
        }
        Surface(
            modifier = modifier.clickable(onClick = onClick),
            shape = shape,
            color = containerColor,
            content = {
                TrackRowContent(
                    isCurrent = isCurrent,
                    isPlaying = isPlaying,
                    track = track,
                    addedDateText = addedDateText,
                    durationText = durationText
                )
            }
        )
    }
}
