/*
 * Checks a remote server for newer app builds and fetches admin messages, turning each result into
 * an AppNotification. Both network methods run on the IO dispatcher and walk a candidate list, an
 * optional custom server first and then the default, stopping at the first HTTP 200 response.
 * check() falls back to the GitHub latest-release API when no candidate answers, and it limits how
 * often it runs through a timestamp kept in shared preferences. The APK link that check() resolves
 * is stored in the same preferences, and downloadUrl reads it back and rewrites legacy hosts and
 * file names.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import com.cyrotor.dashboard.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AppUpdateChecker(private val context: Context) {

    companion object {
        const val DEFAULT_SERVER_URL = "https://updates.example"
        const val DEFAULT_VERSION_URL = "https://updates.example/api/version.json"
        const val DEFAULT_APK_DOWNLOAD_URL = "https://updates.example/downloads/AstroCar-install.apk"
        private const val DEFAULT_GITHUB_URL = "https://api.github.com/repos/example-owner/example-app/releases/latest"
        /**
         * One hour, 3,600,000 ms, is the least gap between two non-forced checks.
         */
        private const val CHECK_INTERVAL_MS = 1 * 60 * 60 * 1000L // 1 jam sekali cek ke server
    }

    /**
     * Holds state shared by the methods: check() writes last_check_ms and latest_apk_url, and
     * downloadUrl reads latest_apk_url back.
     */
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * Uses the stored APK link, or the default when none is stored, the read fails or the value is
     * blank. It then maps legacy hosts to DEFAULT_SERVER_URL and older APK file names to the
     * current one, so a link saved by an earlier check still resolves.
     */
    val downloadUrl: String
        get() = (runCatching { prefs.getString("latest_apk_url", DEFAULT_APK_DOWNLOAD_URL) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_APK_DOWNLOAD_URL)
            .replace("https://legacy-a.example", DEFAULT_SERVER_URL, ignoreCase = true)
            .replace("https://legacy-b.example", DEFAULT_SERVER_URL, ignoreCase = true)
            .replace("Astra-dashboard-install.apk", "AstroCar-install.apk", ignoreCase = true)
            .replace("LDashboard-install.apk", "AstroCar-install.apk", ignoreCase = true)

    /**
     * Returns admin messages from the first candidate server that answers 200. If no server
     * answers 200 or every attempt throws, the result is an empty list.
     */
    suspend fun fetchAdminNotifications(customServerUrl: String? = null, serialNumber: String = ""): List<AppNotification> = withContext(Dispatchers.IO) {
        val candidates = mutableListOf<String>()
        if (!customServerUrl.isNullOrBlank()) {
            candidates.add(LicenseValidator.normalizeServerUrl(customServerUrl))
        }
        // The default server goes last and is skipped when the normalized custom URL already
        // equals it, so it is never tried twice.
        if (!candidates.contains(DEFAULT_SERVER_URL)) {
            candidates.add(DEFAULT_SERVER_URL)
        }

        // With a blank serial no query string is sent, and the request asks for notifications
        // without a serial filter.
        val serial = LicenseValidator.normalizeSerialDigits(serialNumber)
        for (serverUrl in candidates) {
            try {
                val query = if (serial.isNotBlank()) "?serialNumber=$serial" else ""
                val url = URL("$serverUrl/api/notifications$query")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "Astra-Car-Dashboard/${BuildConfig.VERSION_NAME}")

                // Non-200 responses fall through to the next candidate without reading the body.
                if (connection.responseCode == 200) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // A 200 response with no notifications array ends the whole call with an empty
                    // list, and later candidates are not tried.
                    val arr = json.optJSONArray("notifications") ?: return@withContext emptyList()
                    
                    val list = mutableListOf<AppNotification>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val id = obj.optString("id", "").trim()
                        val title = obj.optString("title", "").trim()
                        val message = obj.optString("message", "").trim()
                        val actionUrl = obj.optString("actionUrl", "").trim().ifBlank { null }
                        // A missing timestamp takes the current time.
                        val createdAtMs = obj.optLong("createdAtMs", System.currentTimeMillis())
                        
                        // Entries with a blank id, title or message are dropped. Kept ids get the
                        // admin_ prefix, so server id 7 becomes admin_7.
                        if (id.isNotBlank() && title.isNotBlank() && message.isNotBlank()) {
                            list.add(
                                AppNotification(
                                    id = "admin_$id",
                                    type = NotificationType.ADMIN_MESSAGE,
                                    title = title,
                                    message = message,
                                    createdAtEpochMs = createdAtMs,
                                    actionType = if (actionUrl != null) "OPEN_URL" else null,
                                    actionUrl = actionUrl
                                )
                            )
                        }
                    }
                    return@withContext list
                }
            } catch (_: Exception) {
                // Coba server berikutnya bila ada
            }
        }
        
        return@withContext emptyList()
    }

    /**
     * Returns an update notification, or null when no update is found, when the check is throttled
     * or when every source fails. Passing force = true skips the one-hour throttle.
     */
    suspend fun check(force: Boolean = false, customServerUrl: String? = null): AppNotification? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong("last_check_ms", 0L)

        // A negative gap, such as after the clock moved back, is not inside the range, so the
        // check runs. A lastCheck of 0 always lets it run.
        if (!force && now - lastCheck in 0 until CHECK_INTERVAL_MS) {
            return@withContext null
        }

        val candidates = mutableListOf<String>()
        if (!customServerUrl.isNullOrBlank()) {
            candidates.add(
                LicenseValidator.normalizeServerUrl(customServerUrl)
                    .replace("https://legacy-a.example", DEFAULT_SERVER_URL, ignoreCase = true)
                    .replace("https://legacy-b.example", DEFAULT_SERVER_URL, ignoreCase = true)
            )
        }
        if (!candidates.contains(DEFAULT_SERVER_URL)) {
            candidates.add(DEFAULT_SERVER_URL)
        }

        for (serverUrl in candidates) {
            try {
                val url = URL("$serverUrl/api/version.json")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "Astra-Car-Dashboard/${BuildConfig.VERSION_NAME}")

                if (connection.responseCode == 200) {
                    // The timestamp is saved only on a 200 response, so failed attempts do not
                    // delay the next try.
                    prefs.edit().putLong("last_check_ms", now).apply()

                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val versionName = json.optString("versionName", "")
                    val remoteVersion = versionName.removePrefix("v").trim()
                    val remoteVersionCode = json.optInt("versionCode", 0)
                    var apkUrl = json.optString("apkUrl", "").trim()

                    // Resolusi absolut URL APK
                    if (!apkUrl.startsWith("http://", ignoreCase = true) && !apkUrl.startsWith("https://", ignoreCase = true)) {
                        // A relative path such as /downloads/app.apk is prefixed with this
                        // server's URL. A blank or other value falls back to the default APK URL.
                        apkUrl = if (apkUrl.startsWith("/")) "$serverUrl$apkUrl" else DEFAULT_APK_DOWNLOAD_URL
                    }
                    prefs.edit().putString("latest_apk_url", apkUrl).apply()

                    // Catatan rilis: releaseNotesId, jika tidak ada pakai releaseNotesEn
                    val releaseNotesId = json.optString("releaseNotesId", json.optString("releaseNotesEn", ""))
                    // Release notes are cut to 220 characters for the message.
                    val notes = releaseNotesId.take(220)

                    // An update counts when either the version name or the version code is higher
                    // than the installed build.
                    val isNewerByName = remoteVersion.isNotBlank() && isNewerVersion(remoteVersion, BuildConfig.VERSION_NAME)
                    val isNewerByCode = remoteVersionCode > BuildConfig.VERSION_CODE

                    if (isNewerByName || isNewerByCode) {
                        // With a blank name and code 57, the version shown is 1.0.57. The id comes
                        // from the version, so repeated checks for one version give the same id.
                        val displayVersion = if (remoteVersion.isNotBlank()) remoteVersion else "1.0.$remoteVersionCode"
                        return@withContext AppNotification(
                            id = "update_$displayVersion",
                            type = NotificationType.APP_UPDATE,
                            title = "Pembaruan v$displayVersion Tersedia",
                            message = if (notes.isNotBlank()) {
                                "$notes — Ketuk untuk download APK terbaru."
                            } else {
                                "Versi terbaru v$displayVersion tersedia. Ketuk untuk unduh."
                            },
                            createdAtEpochMs = now,
                            actionType = "OPEN_UPDATE"
                        )
                    }
                    // A successful check with no newer version returns here, so the GitHub
                    // fallback is not reached.
                    return@withContext null // Cek sukses, tidak ada update, selesai.
                }
            } catch (_: Exception) {
                // Coba URL kandidat berikutnya
            }
        }

        // Fallback: Cek cadangan di GitHub API
        try {
            // Reached only when no candidate returned a result. This path compares tag names only,
            // not version codes.
            val url = URL(DEFAULT_GITHUB_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
            connection.setRequestProperty("User-Agent", "Astra-Car-Dashboard/${BuildConfig.VERSION_NAME}")

            if (connection.responseCode == 200) {
                prefs.edit().putLong("last_check_ms", now).apply()
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val tagName = json.optString("tag_name", "")
                val remoteVersion = tagName.removePrefix("v").trim()
                // Release notes from GitHub are cut to 200 characters.
                val notes = json.optString("body", "").take(200)

                if (remoteVersion.isNotBlank() && isNewerVersion(remoteVersion, BuildConfig.VERSION_NAME)) {
                    return@withContext AppNotification(
                        id = "update_$remoteVersion",
                        type = NotificationType.APP_UPDATE,
                        title = "Pembaruan v$remoteVersion Tersedia",
                        message = notes.ifBlank { "Versi terbaru $remoteVersion tersedia untuk diunduh." },
                        createdAtEpochMs = now,
                        actionType = "OPEN_UPDATE"
                    )
                }
            }
        } catch (_: Exception) {
            // Abaikan jika gagal
        }

        return@withContext null
    }

    /**
     * Compares dot-separated numbers field by field and pads the shorter side with zeros. For
     * example, 1.2.10 against 1.2.9 is true, and 1.2 against 1.2.0 is false. Parts that are not
     * numbers are dropped before the comparison, so the remaining fields shift to earlier
     * positions.
     */
    private fun isNewerVersion(remote: String, current: String): Boolean {
        val remoteParts = remote.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val len = maxOf(remoteParts.size, currentParts.size)
        for (i in 0 until len) {
            val r = if (i < remoteParts.size) remoteParts[i] else 0
            val c = if (i < currentParts.size) currentParts[i] else 0
            if (r > c) return true
            if (r < c) return false
        }
        return false
    }
}
