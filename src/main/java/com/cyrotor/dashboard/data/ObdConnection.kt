/*
 * Keeps a Bluetooth serial link to an OBD adapter and turns its replies into dashboard state.
 * connect cancels any earlier session and then works on the IO dispatcher. It opens an RFCOMM
 * socket, resets and configures the adapter, and tries each ObdHandshake candidate. It then polls
 * five PIDs about once a second and publishes an ObdState parsed by ObdProtocol. Every command and
 * reply goes into a trace that is republished as the diagnostics text, and disconnect closes the
 * shared socket from outside and resets both flows.
 */
package com.cyrotor.dashboard.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import com.cyrotor.dashboard.BuildConfig
import com.cyrotor.dashboard.domain.FuelAverage
import com.cyrotor.dashboard.domain.ObdHandshake
import com.cyrotor.dashboard.domain.ObdProtocol
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A missing Bluetooth permission is handled at runtime instead: paired returns an empty list and a
 * session reports "Allow Bluetooth access".
 */
@SuppressLint("MissingPermission")
class ObdConnection(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Replaced whole on every update; disconnect restores the default ObdState.
     */
    val state = MutableStateFlow(ObdState())
    val diagnostics = MutableStateFlow("")
    private var job: Job? = null
    /**
     * Written by the session coroutine and closed by disconnect from the caller's thread, so
     * writes must be visible across threads.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    /**
     * An unnamed device gets the fallback label, and a missing manager, a missing adapter or a
     * SecurityException all give an empty list.
     */
    fun paired(): List<Pair<String, String>> = try {
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
            ?.map { (it.name ?: "OBD adapter") to it.address }.orEmpty()
    } catch (_: SecurityException) {
        emptyList()
    }

    fun connect(address: String) {
        // Ends the previous session and frees its socket, so only one session polls the adapter at
        // a time.
        disconnect()
        job = scope.launch(Dispatchers.IO) {
            var active: BluetoothSocket? = null
            val trace = linkedMapOf<String, String>()
            var negotiation = "Negotiating..."
            // Counts timeouts in a row across all commands of this session, and any reply ending
            // in '>' resets it to zero.
            var timeouts = 0

            fun record(trace: LinkedHashMap<String, String>, key: String, value: String) {
                // A repeated command overwrites its own entry but keeps its first position in the
                // map. Each reply is trimmed and cut to 1,024 characters.
                trace[key] = value.trim().take(1_024)
                diagnostics.value = "Astra ${BuildConfig.VERSION_NAME} · $negotiation\n" +
                    trace.entries.joinToString("\n") { (name, result) -> "$name -> $result" }
            }

            // Sends one command and reads until the adapter prompt '>' or the deadline.
            suspend fun sendCommand(
                active: BluetoothSocket,
                trace: LinkedHashMap<String, String>,
                command: String,
                timeout: Long = 3_000,
                strict: Boolean = true
            ): String {
                ensureActive()
                active.outputStream.write("$command\r".toByteArray(Charsets.US_ASCII))
                active.outputStream.flush()
                val response = StringBuilder()
                val deadline = SystemClock.elapsedRealtime() + timeout
                while (isActive && SystemClock.elapsedRealtime() < deadline) {
                    // Polls available() instead of blocking in read(), so the deadline and
                    // cancellation are checked at least every 15 ms.
                    if (active.inputStream.available() <= 0) { delay(15); continue }
                    val value = active.inputStream.read()
                    if (value < 0) throw IOException("OBD disconnected")
                    val char = value.toChar()
                    if (char == '>') {
                        timeouts = 0
                        val output = response.toString()
                        record(trace, command, output)
                        return output
                    }
                    response.append(char)
                    // Stops a stream that never sends '>' from growing without limit.
                    if (response.length > 4_096) throw IOException("Invalid OBD response")
                }
                // Counts the miss, then sends a bare carriage return and drains late bytes, so a
                // slow reply is not read as the answer to the next command.
                timeouts++
                record(trace, command, "TIMEOUT: $response")
                runCatching {
                    active.outputStream.write("\r".toByteArray(Charsets.US_ASCII))
                    active.outputStream.flush()
                }
                delay(50)
                while (active.inputStream.available() > 0) runCatching { active.inputStream.read() }
                // Every call here passes strict = false, so one timeout returns the partial text.
                // The fifth timeout in a row, for example five silent poll commands, ends the
                // session.
                if (strict || timeouts >= 5) throw IOException("OBD did not respond")
                return response.toString()
            }

            try {
                val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                    ?: throw IOException("Bluetooth is unavailable")
                if (!adapter.isEnabled) throw IOException("Enable Bluetooth")
                state.value = ObdState("Connecting to OBD…")
                val found = adapter.getRemoteDevice(address)
                active = found.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                )
                socket = active
                // Closes the socket if connect() blocks for too long
                val guard = launch { delay(12_000); runCatching { active?.close() } }
                // If the guard closed the socket, connect fails and that failure is rethrown once
                // the guard is cancelled.
                runCatching { active.connect() }.also { guard.cancel() }.getOrThrow()
                while (active.inputStream.available() > 0) active.inputStream.read()
                // Resets the adapter, waits 600 ms and drains again, so startup text does not mix
                // into the next reply.
                sendCommand(active, trace, "ATZ", 2_500, false)
                delay(600)
                while (active.inputStream.available() > 0) active.inputStream.read()
                listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATCAF1", "ATAT1", "ATST96")
                    .forEach { sendCommand(active, trace, it, 2_000, false) }
                var bypassOk = false
                // Candidates are tried in order, and the first accepted probe sets the label and
                // stops the search.
                for (candidate in ObdHandshake.candidates) {
                    candidate.setupCommands.forEach { sendCommand(active, trace, it, 2_000, false) }
                    val response = sendCommand(active, trace, candidate.probePid, 3_500, false)
                    if (ObdHandshake.isAccepted(response, candidate.probePid)) {
                        negotiation = candidate.name
                        bypassOk = true
                        record(trace, "HANDSHAKE", "LOCKED -> $negotiation")
                        break
                    }
                }
                // The fallback label contains "Awaiting ECU", which the poll loop checks to switch
                // it once any reading parses.
                if (!bypassOk) {
                    negotiation = "Nissan CAN (7E0) · Awaiting ECU"
                    sendCommand(active, trace, "ATSP6", 2_000, false)
                    sendCommand(active, trace, "ATSH 7E0", 2_000, false)
                    record(trace, "HANDSHAKE", "DEFAULT -> $negotiation")
                }
                sendCommand(active, trace, "ATDP", 2_000, false)
                sendCommand(active, trace, "ATDPN", 2_000, false)
                // Created once per session, so the fuel average builds up across polls.
                val fuel = FuelAverage()
                while (isActive) {
                    val coolant = ObdProtocol.coolant(sendCommand(active, trace, "0105", 2_500, false))
                    val speed = ObdProtocol.speed(sendCommand(active, trace, "010D", 2_500, false))
                    val fuelPct = ObdProtocol.fuelPercent(sendCommand(active, trace, "012F", 2_500, false))
                    val burn = ObdProtocol.fuelRate(sendCommand(active, trace, "015E", 2_500, false))
                    val mil = ObdProtocol.mil(sendCommand(active, trace, "0101", 2_500, false))
                    val now = SystemClock.elapsedRealtime()
                    // One parsed value is enough to count as connected. Otherwise the adapter is
                    // reported without ECU readings.
                    val connected = listOf(coolant, speed, fuelPct, burn, mil).any { it != null }
                    if (connected && negotiation.contains("Awaiting ECU")) {
                        negotiation = "Nissan CAN (11b/500k 7E0)"
                        record(trace, "HANDSHAKE", "LOCKED -> $negotiation")
                    }
                    // A disconnect() during the replies has already reset the state.
                    ensureActive()
                    state.value = ObdState(
                        if (connected) "OBD connected" else "Adapter connected · no ECU readings",
                        true,
                        coolant,
                        fuel.sample(now, burn, speed),
                        fuelPct,
                        mil,
                        speed,
                        now
                    )
                    // A cycle lasts 1 s plus the reply time, and each of the five commands may
                    // take up to 2.5 s.
                    delay(1_000)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported as a connection error.
                throw error
            } catch (_: SecurityException) {
                state.value = ObdState("Allow Bluetooth access")
            } catch (error: Exception) {
                // Throws if the session was cancelled, so an error caused by disconnect closing
                // the socket does not overwrite the reset state.
                ensureActive()
                state.value = ObdState(error.message ?: "Reconnect OBD Bluetooth")
            } finally {
                // Runs on every exit path, even when disconnect has already closed the same
                // socket.
                runCatching { active?.close() }
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        job = null
        // Closing from here unblocks a pending connect or read that cancellation alone would not
        // stop.
        runCatching { socket?.close() }
        socket = null
        state.value = ObdState()
        diagnostics.value = ""
    }
}
