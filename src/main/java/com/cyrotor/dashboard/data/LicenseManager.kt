/*
 * Keeps the device's license state in a StateFlow backed by SharedPreferences, activating a
 * 12-digit serial and email against a license server and rechecking it with a periodic heartbeat.
 * The state is rebuilt from preferences at construction. Each public mutator replaces _state and
 * then writes it back through persistState, so the flow and the stored keys stay in step. activate
 * validates input and then runs requestServerActivation on the IO dispatcher inside the supplied
 * scope. verifyHeartbeat either retries that activation for an offline pending token or posts to
 * the verify endpoint, and locks the license when the server reports it replaced, revoked,
 * disabled or rotated.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * context supplies the preferences and the content resolver used for ANDROID_ID; scope runs every
 * network call, so its lifetime bounds pending activation and heartbeat work.
 */
class LicenseManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Declared before _state because property initializers run in order and loadInitialState reads
     * prefs; moving it below would leave it null during construction.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("astra_license", Context.MODE_PRIVATE)

    /**
     * Seeded synchronously from preferences, so the first collector sees the stored license
     * without waiting for the network; resolving the device ID here may also write a new one.
     */
    private val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<LicenseState> = _state

    companion object {
        /**
         * Minimum gap between non-forced heartbeats, compared against last_heartbeat_ms in
         * verifyHeartbeat.
         */
        private const val HEARTBEAT_INTERVAL_MS = 3600_000L // 1 hour
        /**
         * Marks a license granted by the offline demo fallback; verifyHeartbeat sees it and
         * retries activation instead of calling verify.
         */
        private const val OFFLINE_PENDING_TOKEN = "OFFLINE_SYNC_PENDING"
        /**
         * Serial that requestServerActivation activates locally when the request throws; the catch
         * block compares against the same digits.
         */
        const val DEMO_SERIAL_NUMBER = "889900112233"
        /**
         * Used when the stored URL is blank or contains one of the hosts replaced in
         * loadInitialState.
         */
        const val DEFAULT_SERVER_URL = "https://license.example"
    }

    /**
     * Returns the stored ID if present, otherwise builds and stores one, so the ID stays fixed
     * across launches until preferences are cleared. A failed preference read counts as missing.
     * Example: ANDROID_ID "a1b2" gives "ASTRO-A1B2-" followed by eight uppercased hex characters
     * from a random UUID; a missing or rejected ANDROID_ID gives the prefix HU instead.
     */
    private fun resolveUniqueDeviceId(): String {
        // 1. Check if device ID is already stored in SharedPreferences
        val storedId = runCatching { prefs.getString("device_id", null) }.getOrNull()
        if (!storedId.isNullOrBlank()) {
            return storedId
        }

        // 2. Try to read hardware ANDROID_ID
        val androidId = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()

        // Known shared emulator/broken ANDROID_ID value is treated as missing
        val safePrefix = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            androidId.uppercase()
        } else {
            "HU"
        }

        // 3. Generate a unique randomized/hardware hybrid ID
        val random8 = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
        val generatedId = "ASTRO-$safePrefix-$random8"

        // 4. Persist it to SharedPreferences
        prefs.edit().putString("device_id", generatedId).apply()
        return generatedId
    }

    /**
     * Builds the device name sent with activation. Example: manufacturer "samsung" and model
     * "SM-T500" give "Samsung SM-T500", while a model "Samsung Tab" already starts with the
     * manufacturer and is returned alone. Missing values fall back to Android and HeadUnit.
     */
    private fun resolveDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim()?.replaceFirstChar { it.uppercase() } ?: "Android"
        val model = Build.MODEL?.trim() ?: "HeadUnit"
        return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
    }

    /**
     * Every read is wrapped in runCatching so a failing or mistyped key yields its default instead
     * of aborting construction.
     */
    private fun loadInitialState(): LicenseState {
        val deviceId = resolveUniqueDeviceId()
        val isActivated = runCatching { prefs.getBoolean("is_activated", false) }.getOrDefault(false)
        val serialNumber = runCatching { prefs.getString("serial_number", "") ?: "" }.getOrDefault("")
        val email = runCatching { prefs.getString("email", "") ?: "" }.getOrDefault("")
        val customerName = runCatching { prefs.getString("customer_name", "") ?: "" }.getOrDefault("")
        val deviceToken = runCatching { prefs.getString("device_token", "") ?: "" }.getOrDefault("")
        val serverUrlRaw = runCatching { prefs.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL }.getOrDefault(DEFAULT_SERVER_URL)
        // A stored URL containing any of the three listed hosts, or a blank one, is replaced by
        // DEFAULT_SERVER_URL both in memory and in preferences, so the rewrite happens only once;
        // any other value is kept as stored.
        val serverUrl = when {
            serverUrlRaw.contains("promo-site.example", ignoreCase = true) -> {
                runCatching { prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply() }
                DEFAULT_SERVER_URL
            }
            serverUrlRaw.contains("former-server.example", ignoreCase = true) -> {
                runCatching { prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply() }
                DEFAULT_SERVER_URL
            }
            serverUrlRaw.contains("previous-panel.example", ignoreCase = true) -> {
                runCatching { prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply() }
                DEFAULT_SERVER_URL
            }
            serverUrlRaw.isBlank() -> {
                runCatching { prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply() }
                DEFAULT_SERVER_URL
            }
            else -> serverUrlRaw
        }
        val kickedByOther = runCatching { prefs.getBoolean("kicked_by_other", false) }.getOrDefault(false)
        val savedLockReason = runCatching { prefs.getString("lock_reason", "") ?: "" }.getOrDefault("")
        val savedMessage = runCatching { prefs.getString("lock_message", null) }.getOrDefault(null)

        // The stored is_activated flag alone is not enough: the state restores as activated only
        // if the raw stored serial also passes the 12-digit check and a device token exists.
        // Example: is_activated true with an empty token restores as inactive.
        val isOfflineDemoMode = isActivated &&
            LicenseValidator.isValid12DigitSerial(serialNumber) &&
            deviceToken.isNotBlank()

        // A stored message is kept only while the license is inactive; otherwise it is derived from the lock state.
        var restoredMessage = if (savedMessage.isNullOrBlank() || isOfflineDemoMode) {
            // When no message was saved, or the license restores as active, the text is derived
            // from the lock flags, with kickedByOther checked before lockReason; with no lock
            // flags the message is null.
            when {
                kickedByOther -> "Serial Number ini telah diaktifkan di perangkat lain. Silakan masukkan kembali Serial Number untuk mengaktifkan di perangkat ini."
                savedLockReason == "DISABLED" -> "Serial Number ini telah dinonaktifkan oleh Administrator."
                savedLockReason == "ROTATED" || savedLockReason == "REVOKED" -> "Serial Number tidak lagi aktif atau telah di-rotate oleh Administrator. Silakan masukkan Serial Number terbaru Anda."
                else -> null
            }
        } else {
            savedMessage
        }

        // The serial is normalized only here, after the validity check ran on the raw stored
        // value; the server URL is normalized before any request uses it.
        return LicenseState(
            isActivated = isOfflineDemoMode,
            serialNumber = LicenseValidator.normalizeSerialDigits(serialNumber),
            email = email,
            customerName = customerName,
            deviceId = deviceId,
            deviceToken = deviceToken,
            serverUrl = LicenseValidator.normalizeServerUrl(serverUrl),
            errorMessage = restoredMessage,
            kickedByOtherDevice = kickedByOther,
            lockReason = savedLockReason
        )
    }

    /**
     * Writes the whole state in one editor; isLoading and errorHint are not stored. lock_message
     * is stored only for an inactive state and cleared otherwise, which loadInitialState relies on
     * when deciding whether to reuse it.
     */
    private fun persistState(newState: LicenseState) {
        prefs.edit()
            .putBoolean("is_activated", newState.isActivated)
            .putString("serial_number", newState.serialNumber)
            .putString("email", newState.email)
            .putString("customer_name", newState.customerName)
            .putString("device_token", newState.deviceToken)
            .putString("server_url", newState.serverUrl)
            .putBoolean("kicked_by_other", newState.kickedByOtherDevice)
            .putString("lock_reason", newState.lockReason)
            .putString("lock_message", if (!newState.isActivated) newState.errorMessage else null)
            .apply()
    }

    /**
     * Clears both message fields in memory only; nothing is persisted, so a stored lock_message
     * can reappear on the next launch.
     */
    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null, errorHint = null)
    }

    /**
     * Resets to an unactivated state with empty serial and token and clears the lock flags, then
     * persists it, so the next launch also starts at serial entry; deviceId and server URL are
     * kept.
     */
    fun prepareChangeSerialNumber() {
        val newState = _state.value.copy(
            isActivated = false,
            serialNumber = "",
            deviceToken = "",
            errorMessage = null,
            errorHint = "Silakan masukkan 12 digit Serial Number baru Anda.",
            kickedByOtherDevice = false,
            lockReason = ""
        )
        _state.value = newState
        persistState(newState)
    }

    /**
     * Only the URL changes; it is persisted together with the rest of the current state.
     */
    fun updateServerUrl(newUrl: String) {
        val normalized = LicenseValidator.normalizeServerUrl(newUrl)
        val newState = _state.value.copy(serverUrl = normalized)
        _state.value = newState
        persistState(newState)
    }

    /**
     * Activates device with 12-digit Serial Number and Email Registration Address.
     */
    fun activate(serialInput: String, emailInput: String, serverUrlInput: String = _state.value.serverUrl) {
        // Validation runs on the normalized serial and the trimmed, lowercased email, and the
        // server receives these same values.
        val sn = LicenseValidator.normalizeSerialDigits(serialInput)
        val email = emailInput.trim().lowercase()
        val effectiveUrl = LicenseValidator.normalizeServerUrl(serverUrlInput)

        // Invalid input sets only errorMessage and returns without touching isLoading or
        // preferences, so no request is made.
        if (!LicenseValidator.isValid12DigitSerial(sn)) {
            _state.value = _state.value.copy(
                errorMessage = "Serial Number wajib terdiri dari 12 digit angka (contoh: 8899-0011-2233)."
            )
            return
        }

        if (!LicenseValidator.isValidEmail(email)) {
            _state.value = _state.value.copy(
                errorMessage = "Masukkan alamat email yang valid sesuai pendaftaran di website."
            )
            return
        }

        // Raising isLoading before launch also makes verifyHeartbeat return early until the result
        // replaces the state.
        _state.value = _state.value.copy(isLoading = true, errorMessage = null, errorHint = null, serverUrl = effectiveUrl)

        scope.launch {
            // deviceId is set at construction and every copy in this class carries it over
            // unchanged.
            val currentDeviceId = _state.value.deviceId
            val deviceName = resolveDeviceName()

            val result = withContext(Dispatchers.IO) {
                requestServerActivation(
                    serverUrl = effectiveUrl,
                    serialNumber = sn,
                    email = email,
                    deviceId = currentDeviceId,
                    deviceName = deviceName
                )
            }
            // The result replaces the whole state, including isLoading false, and is persisted
            // whether activation succeeded or failed.
            _state.value = result
            persistState(result)
        }
    }

    /**
     * Performs a blocking POST and maps every outcome to a new state copied from the state read at
     * entry, so it must run off the main thread. Exceptions from the URL, connection or streams
     * land in the catch block instead of reaching the caller.
     */
    private fun requestServerActivation(
        serverUrl: String,
        serialNumber: String,
        email: String,
        deviceId: String,
        deviceName: String
    ): LicenseState {
        val current = _state.value
        return try {
            val url = URL("$serverUrl/api/license/activate")
            val payload = JSONObject().apply {
                put("serialNumber", serialNumber)
                put("email", email)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            }.toString()

            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 6000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            conn.outputStream.use { os ->
                os.write(payload.toByteArray(Charsets.UTF_8))
            }

            val status = conn.responseCode
            // Non-2xx responses are read from errorStream, which may be null; a null stream or an
            // unparseable body becomes an empty object, so valid is false and the failure branch
            // reports the status code.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            } ?: "{}"

            val jsonRes = runCatching { JSONObject(responseText) }.getOrElse { JSONObject() }
            val isValid = jsonRes.optBoolean("valid", false)
            val message = jsonRes.optString("message", "")

            // Success needs both a 2xx status and valid true; a 2xx reply without valid is treated
            // as a rejection.
            if (status in 200..299 && isValid) {
                // Missing fields get defaults: a random UUID token, the submitted email and a
                // fixed customer name, so a sparse success reply still activates.
                val deviceToken = jsonRes.optString("deviceToken", UUID.randomUUID().toString())
                val auEmail = jsonRes.optString("email", email)
                val customer = jsonRes.optString("customerName", "Pemilik AstroCar")

                current.copy(
                    isActivated = true,
                    serialNumber = serialNumber,
                    email = auEmail,
                    customerName = customer,
                    deviceToken = deviceToken,
                    serverUrl = serverUrl,
                    isLoading = false,
                    errorMessage = null,
                    errorHint = if (message.isBlank()) "Lisensi berhasil diaktifkan di perangkat ini." else message,
                    kickedByOtherDevice = false,
                    lockReason = ""
                )
            } else {
                // A rejection keeps the existing serial, email, token and lock fields; only
                // isActivated, isLoading, the URL and the message change.
                current.copy(
                    isActivated = false,
                    isLoading = false,
                    serverUrl = serverUrl,
                    errorMessage = if (message.isBlank()) "Verifikasi Serial Number gagal (Kode $status). Periksa kembali 12 digit angka & email Anda." else message
                )
            }
        } catch (e: Exception) {
            // OFFLINE FALLBACK: Demo key (when offline or server unavailable)
            if (serialNumber == "889900112233") {
                 // Any exception, including a 6-second connect or read timeout, activates the demo
                 // serial locally with the pending token so a later heartbeat can retry the real
                 // activation.
                 current.copy(
                    isActivated = true,
                    serialNumber = serialNumber,
                    email = email,
                    customerName = "Demo Owner AstroCar",
                    deviceToken = OFFLINE_PENDING_TOKEN,
                    serverUrl = serverUrl,
                    isLoading = false,
                    errorMessage = null,
                    errorHint = "Mode Demo Offline aktif. Akan disinkronkan otomatis saat terhubung ke server.",
                    kickedByOtherDevice = false
                 )
            } else {
                // Other serials keep their previous activation flag and token; only the error, the
                // URL and isLoading change.
                current.copy(
                    isLoading = false,
                    serverUrl = serverUrl,
                    errorMessage = "Gagal terhubung ke Server Lisensi. Pastikan koneksi internet aktif."
                )
            }
        }
    }

    /**
     * Heartbeat verification to validate active license and device token against server.
     */
    fun verifyHeartbeat(force: Boolean = false) {
        // Returns early when inactive, mid-activation or holding an invalid serial, so only a
        // running license is checked.
        val currentState = _state.value
        if (!currentState.isActivated || currentState.isLoading || !LicenseValidator.isValid12DigitSerial(currentState.serialNumber)) {
            return
        }

        val now = System.currentTimeMillis()
        val lastCheck = runCatching { prefs.getLong("last_heartbeat_ms", 0L) }.getOrDefault(0L)
        
        // Non-forced calls run at most once per interval, and a negative gap from a clock set back
        // also triggers a check. Example: a last check at 1,000,000 ms and now at 2,000,000 ms
        // give a 1,000,000 ms gap, below 3,600,000, so it returns; a lastCheck of 0 on the first
        // run always passes.
        if (!force && now - lastCheck < HEARTBEAT_INTERVAL_MS && now - lastCheck >= 0) {
            return // Wait until 1 hour has passed
        }

        scope.launch {
            withContext(Dispatchers.IO) {
                // The timestamp is stored before any network call, so a failed or ignored attempt
                // still delays the next non-forced check by a full interval.
                try {
                    // Update store timestamp
                    prefs.edit().putLong("last_heartbeat_ms", now).apply()

                    // Handle offline recovery token
                    if (currentState.deviceToken == OFFLINE_PENDING_TOKEN) {
                        // The pending token is never sent to verify. Activation is retried, and
                        // its result is applied only if it produced a real token and an active
                        // license, so an offline or rejected retry leaves the demo state
                        // unchanged.
                        val activateRes = requestServerActivation(
                            serverUrl = currentState.serverUrl,
                            serialNumber = currentState.serialNumber,
                            email = currentState.email,
                            deviceId = currentState.deviceId,
                            deviceName = resolveDeviceName()
                        )
                        if (activateRes.deviceToken != OFFLINE_PENDING_TOKEN && activateRes.isActivated) {
                            _state.value = activateRes
                            persistState(activateRes)
                        }
                        return@withContext
                    }

                    // currentState was captured before launch; the request uses that snapshot even
                    // if the state changes meanwhile.
                    val serverUrl = currentState.serverUrl
                    val url = URL("$serverUrl/api/license/verify")
                    val payload = JSONObject().apply {
                        put("serialNumber", currentState.serialNumber)
                        put("deviceId", currentState.deviceId)
                        put("deviceToken", currentState.deviceToken)
                    }.toString()

                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 4000
                        readTimeout = 4000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                    }

                    conn.outputStream.use { os ->
                        os.write(payload.toByteArray(Charsets.UTF_8))
                    }

                    val status = conn.responseCode
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        reader.readText()
                    } ?: "{}"

                    val jsonRes = runCatching { JSONObject(responseText) }.getOrElse { JSONObject() }
                    // valid defaults to true and status to ACTIVE, so an empty, non-JSON or
                    // unreadable reply keeps the license; only an explicit false together with one
                    // of the four listed statuses locks it.
                    val valid = jsonRes.optBoolean("valid", true)
                    val verifStatus = jsonRes.optString("status", "ACTIVE")
                    val verifMessage = jsonRes.optString("message", "")

                    if (!valid && verifStatus in listOf("REPLACED_BY_OTHER_DEVICE", "REVOKED", "DISABLED", "ROTATED")) {
                        // Remote device kicked out or serial revoked!
                        val latestState = _state.value
                        // Server text wins when present; otherwise a built-in prompt is chosen by
                        // status.
                        val prompt = if (verifStatus == "REPLACED_BY_OTHER_DEVICE") {
                            if (verifMessage.isBlank()) {
                                "Serial Number ini telah digunakan di perangkat lain. Perangkat lama otomatis dinonaktifkan. Silakan masukkan kembali Serial Number Anda."
                            } else {
                                verifMessage
                            }
                        } else {
                            if (verifMessage.isBlank()) {
                                when (verifStatus) {
                                    "DISABLED" -> "Serial Number ini telah dinonaktifkan oleh Administrator."
                                    "REVOKED", "ROTATED" -> "Serial Number tidak lagi aktif atau telah di-rotate oleh Administrator. Silakan masukkan Serial Number terbaru Anda."
                                    else -> "Serial Number ini telah dinonaktifkan oleh Administrator."
                                }
                            } else {
                                verifMessage
                            }
                        }

                        // Built from the state at response time rather than the snapshot, so
                        // changes made during the request are kept; only activation, token,
                        // message and lock fields change, and the serial stays for re-entry.
                        val newState = latestState.copy(
                            isActivated = false,
                            deviceToken = "",
                            errorMessage = prompt,
                            kickedByOtherDevice = verifStatus == "REPLACED_BY_OTHER_DEVICE",
                            lockReason = verifStatus
                        )
                        _state.value = newState
                        // Persisting with isActivated false stores the prompt as lock_message,
                        // which loadInitialState restores on the next launch.
                        persistState(newState)
                    }
                } catch (e: Exception) {
                    // Network or parse errors are ignored; the cached license state stays in effect
                }
            }
        }
    }
}
