/*
 * Runs the OBD connection flow against a simulated ELM327: a bonded Bluetooth device whose RFCOMM
 * socket is answered by a background thread that reads commands and writes canned replies. The
 * connect test waits until the app's polling produces a consumption figure, checks the dashboard
 * readouts, then checks that disconnecting hands speed back to location. The second test checks
 * the message shown when Bluetooth is off. pairElm327 must run before launch, and the connection
 * screen is reached through openConnections.
 */
package com.cyrotor.dashboard

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class ObdTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val adapter = AppTestSupport.context.getSystemService(BluetoothManager::class.java).adapter
    private val address = "00:11:22:33:44:55"

    /** An ELM327 on the adapter's socket: 83 °C coolant, 60 km/h, half a tank, 6 L/h, MIL off. */
    private fun pairElm327(enabled: Boolean) {
        // Granted first so the app is allowed to list bonded devices and connect.
        shadowOf(AppTestSupport.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice(address)
        (shadowOf(device) as ShadowBluetoothDevice).setName("OBDII")
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(enabled)
        // The shadow of this socket gives the thread both ends: what the app writes and what it
        // will read back.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        val replies = mapOf("ATZ" to "ELM327 v1.5", "0105" to "41 05 7B", "010D" to "41 0D 3C", "012F" to "41 2F 80",
            "015E" to "41 5E 00 78", "0101" to "41 01 00 07 65 04", "ATDP" to "ISO 15765-4 (CAN 11/500)", "ATDPN" to "A6")
        // A daemon thread, so one still blocked on a read cannot keep the test JVM alive.
        thread(isDaemon = true) {
            val commands = socket.outputStreamSink
            val answers = socket.inputStreamFeeder
            val line = StringBuilder()
            while (true) {
                // A read that fails is treated like end of stream and ends the loop.
                val c = runCatching { commands.read() }.getOrDefault(-1)
                if (c < 0) break
                // Characters build up until a carriage return, which ends one command.
                if (c.toChar() != '\r') { line.append(c.toChar()); continue }
                val command = line.toString().trim().also { line.clear() }
                if (command.isEmpty()) continue
                // Unlisted AT commands get OK and unlisted PIDs get NO DATA, so any extra query
                // the app sends is still answered.
                val reply = replies[command] ?: if (command.startsWith("AT")) "OK" else "NO DATA"
                // Each reply ends with two carriage returns and the > prompt that marks the
                // adapter as ready for the next command.
                runCatching { answers.write("$reply\r\r>".toByteArray()); answers.flush() }
            }
        }
    }

    private fun openConnections() {
        rule.onNodeWithContentDescription("Dashboard setup").performClick()
        rule.onNodeWithText("Connections").performClick()
    }

    @Test
    fun connectShowsLiveVehicleStatusAndDisconnectResets() {
        pairElm327(enabled = true)
        // Seeds a tank size of 40, which the range readout checked below depends on.
        val scenario = AppTestSupport.launchActivated(rule, "tank" to 40f)
        val obd = AppTestSupport.repository(scenario).obd
        openConnections()
        rule.onNodeWithText("OBDII · $address").performScrollTo().performClick()
        // The session average needs two samples a second apart; the device clock follows real time.
        AppTestSupport.settle(rule) {
            // Each round also moves the main-looper clock 50 ms, so work scheduled on that clock
            // keeps running while real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            obd.state.value.consumption != null
        }
        rule.onNodeWithText("Close").performClick()
        // 60 km/h at 6 L/h gives the 10.0 km/L figure; the other readouts follow from the values
        // in the ELM327 doc comment and the seeded tank.
        listOf("OBD SPEED", "60", "83°C", "10.0 km/L", "201 km", "Normal", "Check engine light off").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        openConnections()
        rule.onNodeWithText("Disconnect").performScrollTo().performClick()
        rule.onNodeWithText("Close").performClick()
        // Once disconnected, the speed card must go back to the location source and the connect
        // prompt must return.
        rule.onNodeWithText("LOCATION SPEED").assertExists()
        rule.onAllNodesWithText("Connect OBD Bluetooth").onFirst().assertExists()
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        pairElm327(enabled = false)
        val scenario = AppTestSupport.launchActivated(rule)
        openConnections()
        rule.onNodeWithText("OBDII · $address").performScrollTo().performClick()
        // Fails after 5 s if the connection never reports that Bluetooth is off.
        AppTestSupport.settle(rule) { AppTestSupport.repository(scenario).obd.state.value.message == "Enable Bluetooth" }
        // The state is written on the connection's background thread; wait for the screen to show it.
        AppTestSupport.settle(rule) { rule.onAllNodesWithText("Enable Bluetooth", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
