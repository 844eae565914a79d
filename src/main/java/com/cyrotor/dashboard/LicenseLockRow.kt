/*
 * Shows a warning row for a locked license: a message picked from lockReason beside a button that
 * begins entry of a new serial number. Pressing the button clears the shared serialInput, calls
 * onChangeSerialNumber and then asks serialFocusRequester for focus, in that order. So the field
 * is already empty when the callback runs, and focus is requested last. The caller owns the serial
 * state and focus requester and shares them with the input they serve; this row only writes the
 * text and requests focus.
 */
package com.cyrotor.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrotor.dashboard.data.LicenseState

internal class LicenseLockRow(
    private val licenseState: LicenseState,
    private val serialInput: MutableState<String>,
    private val onChangeSerialNumber: () -> Unit,
    private val serialFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        val modifier = Modifier.fillMaxWidth()
        // padding is built on top of modifier, so the row keeps full width and gains 12dp of
        // padding on every side.
        val padding = modifier.padding(12.dp)
        val horizontalArrangement = Arrangement.SpaceBetween
        val verticalAlignment = Alignment.CenterVertically
        // The message has weight 1f, so it fills the width left after the 12dp spacer and the
        // button, and it wraps instead of pushing the button out of the row. "DISABLED" has its
        // own message, "REVOKED" and "ROTATED" share one, and any other lockReason falls through
        // to the default message.
        Row(
            modifier = padding,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment,
            content = {
                val reason = licenseState.lockReason
                val msg = when (reason) {
                    "DISABLED" -> "🚫 Serial Number Anda saat ini dinonaktifkan oleh Administrator. Klik 'Ubah Serial Number' untuk memasukkan Serial Number baru yang aktif."
                    "REVOKED", "ROTATED" -> "🔄 Serial Number lama Anda telah di-rotate oleh Administrator. Klik 'Ubah Serial Number' untuk memasukkan 12 digit Serial Number terbaru."
                    else -> "⚠️ Perangkat Lama Dinonaktifkan: Serial Number Anda telah diaktifkan pada perangkat ke-2. Masukkan kembali atau ubah Serial Number Anda."
                }
                Text(
                    text = msg,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFFDE68A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(12.dp))
                val serialState = serialInput
                val onChange = onChangeSerialNumber
                val focusReq = serialFocusRequester
                val onClick: () -> Unit = remember(serialState, onChange) {
                    {
                        // The click lambda is remembered with only serialState and onChange as
                        // keys. focusReq is captured when the lambda is built, so a new focus
                        // requester takes effect only once one of those keys also changes.
                        serialState.value = ""
                        onChange()
                        // Focusing can fail while the input is not attached; that is ignored
                        runCatching { focusReq.requestFocus() }
                    }
                }
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier,
                    enabled = true,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFFF5B942)),
                    content = { Text("Ubah Serial Number") }
                )
            }
        )
    }
}
