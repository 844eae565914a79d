/*
 * Draws the dashboard's transient notice banners and, beneath them, the main dashboard laid out on
 * a virtual 1280x720 dp design canvas. The caller owns all state: notice visibility comes from
 * nullable or boolean parameters, and the countdown progress values and dialog or selection flags
 * are passed in as mutable state. The banners render in the real density. Everything else is built
 * by DashboardContent under a rescaled LocalDensity, so its dp sizes stretch to fill the actual
 * window.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.data.AppNotification
import com.cyrotor.dashboard.data.MediaState
import com.cyrotor.dashboard.data.ObdState
import com.cyrotor.dashboard.data.ServiceBannerNotice
import com.cyrotor.dashboard.data.VehicleSettings
import com.cyrotor.dashboard.data.Weather
import com.cyrotor.dashboard.domain.DriveState
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.ServiceItem
import com.cyrotor.dashboard.domain.ServiceType
import com.cyrotor.dashboard.domain.TripRecord
import kotlin.math.min

/**
 * Runs as an extension on BoxWithConstraintsScope because it needs maxWidth and maxHeight for
 * scaling and align for the banner column.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardScreenBoxContent(
    seatbeltNotice: Boolean,
    serviceBannerNotice: ServiceBannerNotice?,
    arrivalNotice: String?,
    palette: DashboardColors,
    onDismissSeatbeltNotice: () -> Unit,
    seatbeltProgress: MutableFloatState,
    onDismissServiceBannerNotice: () -> Unit,
    serviceProgress: MutableFloatState,
    onDismissArrivalNotice: () -> Unit,
    arrivalProgress: MutableFloatState,
    locationAvailable: Boolean,
    vehicle: VehicleSettings,
    onThemeModeChange: (String) -> Unit,
    notifications: List<AppNotification>,
    onMarkAllNotificationsRead: () -> Unit,
    setup: () -> Unit,
    switchLanguage: () -> Unit,
    shortcut: (String) -> Unit,
    showNotificationsDialog: MutableState<Boolean>,
    mapFix: Fix?,
    drive: DriveState,
    online: Boolean,
    gpsMessage: String,
    isLight: Boolean,
    obd: ObdState,
    clock: String,
    now: Long,
    media: MediaState,
    previous: () -> Unit,
    play: () -> Unit,
    next: () -> Unit,
    onOpenMusicList: () -> Unit,
    onToggleShuffle: () -> Unit,
    tripHistory: List<TripRecord>,
    serviceSchedule: Map<ServiceType, ServiceItem>,
    weather: Weather,
    selectedService: MutableState<ServiceItem?>
) {
    // Later children of a Box draw on top of earlier ones. The zIndex lets this column, declared
    // first, still sit above the dashboard drawn after it.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 12.dp)
            .zIndex(110f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A slide offset of minus the full height makes the seatbelt banner drop in from just
        // above the top edge, and it leaves the same way.
        AnimatedVisibility(
            visible = seatbeltNotice,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            DashboardScreenSeatbeltContent(
                palette = palette,
                onDismissSeatbeltNotice = onDismissSeatbeltNotice,
                seatbeltProgress = seatbeltProgress,
            )
        }
        // Shown whenever a notice object exists. ServiceBannerContent takes the notice as nullable
        // and gets the current value, null included.
        AnimatedVisibility(
            visible = serviceBannerNotice != null,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            ServiceBannerContent(
                notice = serviceBannerNotice,
                palette = palette,
                onDismiss = onDismissServiceBannerNotice,
                serviceProgress = serviceProgress,
            )
        }
        // Shown whenever an arrival message exists. As above, ArrivalNoticeContent takes the
        // nullable message as it stands.
        AnimatedVisibility(
            visible = arrivalNotice != null,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            ArrivalNoticeContent(
                arrivalNotice = arrivalNotice,
                palette = palette,
                onDismissArrivalNotice = onDismissArrivalNotice,
                arrivalProgress = arrivalProgress,
            )
        }
    }

    // Read here, before the provider below replaces it, so the screen's own density is the base
    // for scaling.
    val density = LocalDensity.current
    // maxWidth is in dp. An unbounded (infinite) or near-zero width falls back to the 1280 design
    // width so the scale stays finite.
    val availableWidth = maxWidth.value.takeIf { it.isFinite() && it > 10f } ?: 1280f
    val availableHeight = maxHeight.value.takeIf { it.isFinite() && it > 10f } ?: 720f
    // Responsive ratio (fluid scaling): scale relative to the canvas
    // 1280x720 but clamped so it doesn't blow up on huge windows or
    // shrink too much on small ones.
    val scale = min(availableWidth / 1280f, availableHeight / 720f)
        .coerceIn(0.25f, 4f)
    // Dividing by the scale turns the window size into design-canvas dp. For 1920x1080 at scale
    // 1.5 that is 1280x720. For 1280x1000 at scale 1.0 it is 1280x1000, so the spare height goes
    // to the layout instead of empty bars.
    val contentWidth = (availableWidth / scale).dp
    val contentHeight = (availableHeight / scale).dp

    // Multiplying density by the scale makes one dp inside span scale times more pixels.
    // contentWidth dp then covers exactly the real width. A fontScale of 1 keeps the system
    // font-size setting from changing text against this fixed canvas.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = (density.density * scale).coerceAtLeast(0.25f),
            fontScale = 1f,
        )
    ) {
        // DashboardContent returns a composable lambda, and the trailing () calls it at once
        // inside the scaled density.
        DashboardContent(
            designWidth = contentWidth,
            designHeight = contentHeight,
            locationAvailable = locationAvailable,
            vehicle = vehicle,
            onThemeModeChange = onThemeModeChange,
            notifications = notifications,
            onMarkAllNotificationsRead = onMarkAllNotificationsRead,
            setup = setup,
            switchLanguage = switchLanguage,
            shortcut = shortcut,
            showNotificationsDialog = showNotificationsDialog,
            mapFix = mapFix,
            drive = drive,
            online = online,
            gpsMessage = gpsMessage,
            isLight = isLight,
            obd = obd,
            clock = clock,
            now = now,
            media = media,
            previous = previous,
            play = play,
            next = next,
            onOpenMusicList = onOpenMusicList,
            onToggleShuffle = onToggleShuffle,
            tripHistory = tripHistory,
            serviceSchedule = serviceSchedule,
            weather = weather,
            selectedService = selectedService
        )()
    }
}
