/*
 * Suspends for twelve seconds, then closes the socket and ignores any failure to close.
 */
package com.cyrotor.dashboard.data

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.delay

private suspend fun closeChannelAfterTimeout(channel: BluetoothSocket) {
    delay(12_000)
    runCatching { channel.close() }
}
