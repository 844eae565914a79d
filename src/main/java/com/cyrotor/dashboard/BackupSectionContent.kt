/*
 * Renders a backup-and-restore card that starts data export and import through two activity-result
 * launchers passed in by the caller. Export and import buttons only launch those launchers;
 * handling the returned Uri happens elsewhere. A shared MutableState carries a status message back
 * into the card, and the card shows it whenever it is non-null.
 */
package com.cyrotor.dashboard

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.ui.uiText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class BackupSectionContent(
    private val backupExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val backupImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val backupStatusMessage: MutableState<String?>,
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it inside a Column scope, for
     * example with(section) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = uiText("Backup & Restore Data Aplikasi"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = uiText("Simpan seluruh riwayat perjalanan (trip), pengingat servis (hari & km), lokasi tujuan, serta pengaturan kendaraan ke file .json agar tidak hilang saat uninstall atau ganti head unit."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The stamp uses year, month and day, then hour and minute, so names sort by time;
                // Locale.US keeps the digits ASCII. Two exports in the same minute suggest the
                // same name.
                OutlinedButton(
                    onClick = {
                        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                        backupExportLauncher.launch("astrocar-backup-$stamp.json")
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(uiText("Ekspor Data")) }
                // The wildcard widens the MIME filter beyond application/json.
                OutlinedButton(
                    onClick = {
                        backupImportLauncher.launch(arrayOf("application/json", "*/*"))
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(uiText("Impor Data")) }
            }
            // Reading the state here makes the card recompose when it changes, and null hides the
            // line.
            backupStatusMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
            }
        }
    }
}
