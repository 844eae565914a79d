/*
 * Draws the dashboard's full-screen content and, layered over it, two modal dialogs driven by
 * shared mutable state. The class is itself a composable lambda: every value and callback arrives
 * through the constructor, and invoke passes nearly all of them on to DashboardScreenBoxContent
 * inside a full-size box painted with the palette background. A non-null selectedService shows
 * ServiceScheduleDialog, and a true showNotificationsDialog shows NotificationsDialog.
 * Notification actions can write selectedService, so closing the notifications dialog can hand
 * control straight to the schedule dialog.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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

internal class DashboardScreenBody(
    private val palette: DashboardColors,
    private val notifications: List<AppNotification>,
    private val onMarkAllNotificationsRead: () -> Unit,
    private val onDismissNotification: (String) -> Unit,
    private val serviceSchedule: Map<ServiceType, ServiceItem>,
    private val setup: () -> Unit,
    private val shortcut: (String) -> Unit,
    private val seatbeltNotice: Boolean,
    private val serviceBannerNotice: ServiceBannerNotice?,
    private val arrivalNotice: String?,
    private val onDismissSeatbeltNotice: () -> Unit,
    private val seatbeltProgress: MutableFloatState,
    private val onDismissServiceBannerNotice: () -> Unit,
    private val serviceProgress: MutableFloatState,
    private val onDismissArrivalNotice: () -> Unit,
    private val arrivalProgress: MutableFloatState,
    private val locationAvailable: Boolean,
    private val vehicle: VehicleSettings,
    private val onThemeModeChange: (String) -> Unit,
    private val switchLanguage: () -> Unit,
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
    private val weather: Weather,
    private val selectedService: MutableState<ServiceItem?>,
    private val onUpdateService: (ServiceItem) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            run {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background),
                    contentAlignment = Alignment.Center
                ) {
                    // Arguments are positional, so their order must match
                    // DashboardScreenBoxContent's parameters exactly. Swapping two of the same
                    // type, such as the three progress states or the dismiss callbacks, would
                    // still compile but wire the wrong banner.
                    DashboardScreenBoxContent(
                        seatbeltNotice,
                        serviceBannerNotice,
                        arrivalNotice,
                        palette,
                        onDismissSeatbeltNotice,
                        seatbeltProgress,
                        onDismissServiceBannerNotice,
                        serviceProgress,
                        onDismissArrivalNotice,
                        arrivalProgress,
                        locationAvailable,
                        vehicle,
                        onThemeModeChange,
                        notifications,
                        onMarkAllNotificationsRead,
                        setup,
                        switchLanguage,
                        shortcut,
                        showNotificationsDialog,
                        mapFix,
                        drive,
                        online,
                        gpsMessage,
                        isLight,
                        obd,
                        clock,
                        now,
                        media,
                        previous,
                        play,
                        next,
                        onOpenMusicList,
                        onToggleShuffle,
                        tripHistory,
                        serviceSchedule,
                        weather,
                        selectedService
                    )
                }
                // Reading .value here subscribes this composition to selectedService, so any write
                // to it, including one from a notification action below, recomposes and shows or
                // hides the dialog.
                val scheduleItem = selectedService.value
                if (scheduleItem != null) {
                    val settings = vehicle
                    val onSaved = onUpdateService
                    // onSaved2 is the state holder itself, not its current value, so writing
                    // .value inside the lambdas clears the shared selection.
                    val onSaved2 = selectedService
                    // Emitted after the box at the same level, so the dialog is composed only
                    // while an item is selected.
                    ServiceScheduleDialog(
                        item = scheduleItem,
                        vehicle = settings,
                        onSaved = remember(onSaved) {
                            { it: ServiceItem ->
                                onSaved(it)
                                // onSaved runs before the selection is cleared, so the update is
                                // handed off before the dialog disappears.
                                onSaved2.value = null
                            }
                        },
                        onDismiss = remember {
                            { onSaved2.value = null }
                        }
                    )
                }
                // Same subscription pattern: flipping this state anywhere shows or removes the
                // dialog on the next recomposition.
                if (showNotificationsDialog.value) {
                    NotificationsDialog(
                        notifications = notifications,
                        onMarkAllRead = onMarkAllNotificationsRead,
                        onDismissItem = onDismissNotification,
                        onDismiss = remember(onMarkAllNotificationsRead) {
                            {
                                // Every close through onDismiss marks all notifications read
                                // before hiding the dialog.
                                onMarkAllNotificationsRead()
                                showNotificationsDialog.value = false
                            }
                        },
                        // Closes the dialog first, then runs the notification's action.
                        onActionClick = remember(serviceSchedule, setup, shortcut) {
                            { notif: AppNotification ->
                                val actionType = notif.actionType
                                showNotificationsDialog.value = false
                                // Unknown action types fall through to the empty branch; the
                                // dialog has already closed by then.
                                when(actionType) {
                                    "OPEN_SERVICE" ->                                     {
                                        // The notification id must equal "service_due_" followed
                                        // by a ServiceType entry's id. For an entry with id x, the
                                        // id "service_due_x" matches, and any other id gives null,
                                        // so nothing opens.
                                        val serviceTypeRaw = ServiceType.entries.find { (("service_due_" + it.id)) == notif.id }
                                        if (serviceTypeRaw != null) {
                                            val existingItem = serviceSchedule[serviceTypeRaw]
                                            // When the schedule has no entry for that type, a
                                            // default ServiceItem is built so the dialog still
                                            // opens.
                                            val safeType = existingItem ?: ServiceItem(serviceTypeRaw)
                                            // Setting the selection makes ServiceScheduleDialog
                                            // appear on recomposition, replacing the notifications
                                            // dialog just closed.
                                            selectedService.value = safeType
                                        }
                                    }

                                    "INSTALL_MAP" -> setup()
                                    "OPEN_URL" -> {
                                        val url = notif.actionUrl
                                        // A null or blank actionUrl is dropped without any call.
                                        if (!url.isNullOrBlank()) {
                                            // The same shortcut callback gets plain names such as
                                            // "Update" below, and the "URL:" prefix is what sets a
                                            // link apart from them.
                                            shortcut("URL:" + url)
                                        }
                                    }

                                    "OPEN_UPDATE" -> {
                                        // This action carries no data from the notification; only
                                        // the fixed name is sent.
                                        shortcut("Update")
                                    }

                                    else -> {}
                                }
                            }
                        }
                    )
                }
            }
    }
}
