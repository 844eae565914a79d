/*
 * Lays out the whole dashboard screen at a fixed design size: a header, a three-column body, then
 * a bottom navigation row. Every value and callback comes in through the constructor. The class
 * keeps no state of its own. It only writes two caller-owned MutableState holders, one when
 * notifications are opened and one when a service item is picked. The left column holds the map
 * and trip cards, the centre holds the hero and media cards, and the right holds trip history,
 * service schedule and weather. Small cards get fixed heights, and weight(1f) shares out whatever
 * space is left.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.AppNotification
import com.cyrotor.dashboard.data.MediaState
import com.cyrotor.dashboard.data.ObdState
import com.cyrotor.dashboard.data.VehicleSettings
import com.cyrotor.dashboard.data.Weather
import com.cyrotor.dashboard.domain.DriveState
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.ServiceItem
import com.cyrotor.dashboard.domain.ServiceType
import com.cyrotor.dashboard.domain.TripRecord

internal class DashboardContent(
    private val designWidth: Dp,
    private val designHeight: Dp,
    private val locationAvailable: Boolean,
    private val vehicle: VehicleSettings,
    private val onThemeModeChange: (String) -> Unit,
    private val notifications: List<AppNotification>,
    private val onMarkAllNotificationsRead: () -> Unit,
    private val setup: () -> Unit,
    private val switchLanguage: () -> Unit,
    private val shortcut: (String) -> Unit,
    private val showNotificationsDialog: MutableState<Boolean>,
    private val mapFix: Fix?,
    private val drive: DriveState,
    private val online: Boolean,
    private val gpsMessage: String,
    private val isLight: Boolean,
    private val obd: ObdState,
    private val clock: String,
    private val now: Long,
    private val media: MediaState,
    private val previous: () -> Unit,
    private val play: () -> Unit,
    private val next: () -> Unit,
    private val onOpenMusicList: () -> Unit,
    private val onToggleShuffle: () -> Unit,
    private val tripHistory: List<TripRecord>,
    private val serviceSchedule: Map<ServiceType, ServiceItem>,
    private val weather: Weather,
    private val selectedService: MutableState<ServiceItem?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
// requiredSize ignores the parent's constraints, so this column is always exactly designWidth by
// designHeight, and the padding is applied inside that size.
Column(
    Modifier
        .requiredSize(designWidth, designHeight)
        .padding(horizontal = 28.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.Top,
) {
    // Opening notifications does two things in one click: it raises the dialog flag in the
    // caller's state and marks all notifications read.
    Header(
        locationAvailable = locationAvailable,
        themeMode = vehicle.themeMode,
        onThemeModeChange = onThemeModeChange,
        notifications = notifications,
        onOpenNotifications = {
            showNotificationsDialog.value = true
            onMarkAllNotificationsRead()
        },
        onSetup = setup,
        onLanguage = switchLanguage,
    )
    Spacer(Modifier.height(18.dp))
    // weight(1f) gives this row the height left after the header, both spacers and the navigation
    // row are measured.
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(340.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A non-null mapFix takes precedence over drive.fix; when mapFix is null, the map
            // shows drive.fix.
            MapCard(
                fix = mapFix ?: drive.fix,
                online = online,
                gpsMessage = gpsMessage,
                dark = !isLight,
                modifier = Modifier.weight(1f),
                onOpen = { shortcut("Maps") },
            )
            TripCard(drive.trip, Modifier.height(114.dp))
        }

        // Takes the width left after the two fixed side columns (340 dp and 292 dp) and the two 20
        // dp gaps.
        Column(Modifier.weight(1f)) {
            Hero(vehicle, drive, obd, gpsMessage, clock, now, Modifier.weight(1f), setup)
            MediaCard(media, previous, play, next, Modifier.height(88.dp), onOpenMusicList, onToggleShuffle)
        }

        Column(
            Modifier.width(292.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TripHistoryCard(tripHistory, Modifier.weight(1f))
            // Reads the wall-clock time on each recomposition instead of using the now property;
            // tapping an item stores it in selectedService.
            ServiceScheduleCard(vehicle, serviceSchedule, System.currentTimeMillis(), { selectedService.value = it }, Modifier.height(256.dp))
            // With weather disabled in vehicle settings, the card gets a placeholder Weather that
            // carries only a prompt message.
            WeatherCard(if (vehicle.weather) weather else Weather(message = "Enable weather in setup"), online, Modifier.height(114.dp))
        }
    }
    Spacer(Modifier.height(20.dp))
    Navigation(shortcut)
        }
    }
}
