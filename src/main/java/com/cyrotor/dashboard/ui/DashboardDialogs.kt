/*
 * Shows two dialogs: a notifications list and a service-schedule editor. NotificationsDialog wraps
 * content built from its callbacks in a Dialog, and NotificationsDialogBody lays out the header
 * and then either an empty message or a lazy list. ServiceScheduleDialog keeps the selected option
 * and the raw months and kilometre text as remembered state. On every recomposition it derives the
 * parsed values and a validity flag from that state. Save sends a copy of the item, built from the
 * selected option, to onSaved; the dialog never writes the item itself.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.cyrotor.dashboard.data.AppNotification
import com.cyrotor.dashboard.data.VehicleSettings
import com.cyrotor.dashboard.domain.ServiceItem
import com.cyrotor.dashboard.domain.ServiceType
import com.cyrotor.dashboard.domain.serviceDueDate

@Composable
internal fun NotificationsDialog(
    notifications: List<AppNotification>,
    onMarkAllRead: () -> Unit,
    onDismissItem: (String) -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (AppNotification) -> Unit,
) {
    // The Dialog calls onDismiss on a back press or an outside tap. The content call passes its
    // arguments by position in a different order from this function's parameters (action, dismiss
    // item, mark read, close), so the two orders must stay in step.
    Dialog(onDismissRequest = onDismiss) {
        NotificationsDialogContent(notifications, onActionClick, onDismissItem, onMarkAllRead, onDismiss)()
    }
}

/** Title row with "mark read" and close, then one row per notification, newest first. */
@Composable
internal fun NotificationsDialogBody(
    notifications: List<AppNotification>,
    onActionClick: (AppNotification) -> Unit,
    onDismissItem: (String) -> Unit,
    onMarkAllRead: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(uiText("Notifications"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onMarkAllRead) { Text(uiText("Mark read")) }
            IconButton(onClick = onDismissRequest) { Icon(Icons.Default.Close, contentDescription = uiText("Close")) }
        }
        // An empty list shows a placeholder line in place of an empty LazyColumn, so the dialog
        // never shows a blank area.
        if (notifications.isEmpty()) {
            Text(uiText("No notifications"), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 24.dp))
        } else {
            // The row content is built once, outside the lazy scope, and reused for every index
            // the list asks for.
            val row = NotificationItemContent(notifications, onActionClick, onDismissItem)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row's key comes from the notification's id, and a LazyColumn requires
                // unique keys, so two notifications with the same id cannot both be listed.
                // NullItemContentType puts every row in one content type.
                items(
                    count = notifications.size,
                    key = ItemKeyLambda({ it.id }, notifications),
                    contentType = ItemContentTypeLambda(NullItemContentType, notifications),
                ) { index -> with(row) { invoke(index) } }
            }
        }
    }
}

/**
 * Sets a service by months (3, 6, 12 or a custom count), by kilometres, or turns it off. A manual
 * car's transmission oil offers only the manual-car disable.
 */
@Composable
internal fun ServiceScheduleDialog(
    item: ServiceItem,
    vehicle: VehicleSettings,
    onSaved: (ServiceItem) -> Unit,
    onDismiss: () -> Unit,
) {
    val indonesian = vehicle.indonesian
    // This is true only for transmission oil when the transmission string is exactly "MANUAL".
    val manualTrans = item.type == ServiceType.TRANSMISSION_OIL && vehicle.transmission == "MANUAL"
    // Choice: "m3", "m6", "m12", "mc" (custom months), "km", "off".
    var choice by remember {
        mutableStateOf(
            when {
                !item.enabled || manualTrans -> "off"
                item.targetDistanceKm != null -> "km"
                item.intervalMonths in listOf(3, 6, 12) -> "m${item.intervalMonths}"
                else -> "mc"
            }
        )
    }
    // This is seeded from intervalMonths even when a preset is selected, so switching to custom
    // starts from the current interval.
    var customMonths by remember { mutableStateOf(item.intervalMonths.toString()) }
    // toInt drops any fraction, so 7500.9 km shows as "7500". A null distance starts the field at
    // 5000.
    var customKm by remember { mutableStateOf(item.targetDistanceKm?.toInt()?.toString() ?: "5000") }
    // Only presets or a custom value in 1..99 give months. For example "" and "0" give null and
    // "24" gives 24. The "km" and "off" options also give null.
    val months = when (choice) { "m3" -> 3; "m6" -> 6; "m12" -> 12; "mc" -> customMonths.toIntOrNull()?.takeIf { it in 1..99 }; else -> null }
    // This is parsed whatever option is selected. "0" and values above 1,000,000 give null, even
    // though the field allows up to 7 digits (9,999,999).
    val km = customKm.toDoubleOrNull()?.takeIf { it in 1.0..1_000_000.0 }
    // "off" is always valid. "km" needs a parsed distance, and every month option needs a non-null
    // months value. This flag enables the Save button.
    val valid = choice == "off" || (choice == "km" && km != null) || months != null
    val title = if (indonesian) item.type.titleId else item.type.titleEn

    // The whole row and its radio button both write the same choice state, so tapping the label or
    // the button selects the option.
    @Composable
    fun option(key: String, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
        Row(
            Modifier.fillMaxWidth().selectable(selected = choice == key, onClick = { choice = key }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = choice == key, onClick = { choice = key })
            content()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(uiText("Service Schedule: ") + title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A manual car's transmission oil hides every time and distance option. Its choice
                // starts as "off", so Save is still enabled.
                if (!manualTrans) {
                    Text(uiText("PILIH BERDASARKAN WAKTU (BULAN)"), style = MaterialTheme.typography.labelMedium)
                    option("m3") { with(ServiceScheduleResultLabel("3 Months")) { invoke() } }
                    option("m6") { with(ServiceScheduleResultLabel("6 Months")) { invoke() } }
                    option("m12") { with(ServiceScheduleResultLabel("1 Year")) { invoke() } }
                    option("mc") { with(ServiceScheduleResultLabel("Custom (Months)")) { invoke() } }
                    if (choice == "mc") {
                        // Non-digits are removed and the text is cut to 2 characters, so typing
                        // "1a23" leaves "12".
                        OutlinedTextField(customMonths, { customMonths = it.filter(Char::isDigit).take(2) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), label = { Text(uiText("Custom (Months)")) })
                    }
                    Text(uiText("PILIH BERDASARKAN JARAK (KILOMETER)"), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
                    // The label shows the current kilometre text even when this option is not
                    // selected.
                    option("km") { with(ServiceScheduleLabel("$customKm km")) { invoke() } }
                    if (choice == "km") {
                        // Input is limited to 7 digits; the range check on km then rejects
                        // anything above 1,000,000.
                        OutlinedTextField(customKm, { customKm = it.filter(Char::isDigit).take(7) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), label = { Text(uiText("Kustom Kilometer (km)")) })
                    }
                }
                option("off") {
                    with(ServiceScheduleDisableLabel(if (item.type == ServiceType.TRANSMISSION_OIL && vehicle.transmission == "MANUAL") "Disable (Manual car)" else "Disable schedule")) { invoke() }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                val now = System.currentTimeMillis()
                onSaved(
                    when {
                        // "off" only clears enabled and keeps the old interval and distance. "km"
                        // clears the due date, keeps intervalMonths and stamps setAtEpochMs with
                        // the current time. The month branch uses months!!, which relies on the
                        // button being disabled while months is null; it clears the distance and
                        // computes the due date from now.
                        choice == "off" -> item.copy(enabled = false)
                        choice == "km" -> item.copy(enabled = true, dueEpochMs = null, targetDistanceKm = km, setAtEpochMs = now)
                        else -> item.copy(enabled = true, dueEpochMs = serviceDueDate(now, months!!), intervalMonths = months, targetDistanceKm = null, setAtEpochMs = null)
                    }
                )
            }) { Text(uiText("Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(uiText("Cancel")) } },
    )
}
