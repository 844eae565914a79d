/*
 * Keeps the dashboard's live state and persists it to one SharedPreferences file: vehicle
 * settings, the current trip, trip history, service schedules, notifications, saved places,
 * weather and GPS status, each exposed as a MutableStateFlow. The constructor restores everything
 * from prefs, recovers an interrupted trip, registers a screen on/off receiver and starts a
 * one-second loop on the main thread. Each tick advances the DriveEngine, refreshes connectivity,
 * GPS messages, theme, service alerts, map alerts, hourly license and notice checks, periodic trip
 * saving and weather. Location readings arrive separately through receiveLocation, which feeds the
 * map fix, the geofences and the engine. Trip history is held twice: allTrips is the full list,
 * and tripHistory is the visibleTripHistory subset the UI shows.
 */
package com.cyrotor.dashboard.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock

import com.cyrotor.dashboard.BuildConfig
import com.cyrotor.dashboard.domain.BackupPayload
import com.cyrotor.dashboard.domain.DriveEngine
import com.cyrotor.dashboard.domain.DriveState
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.GeofenceTracker
import com.cyrotor.dashboard.domain.LocationReading
import com.cyrotor.dashboard.domain.RecoveredTrip
import com.cyrotor.dashboard.domain.SavedPlace
import com.cyrotor.dashboard.domain.ServiceItem
import com.cyrotor.dashboard.domain.ServiceType
import com.cyrotor.dashboard.domain.StatusThresholds
import com.cyrotor.dashboard.domain.Trip
import com.cyrotor.dashboard.domain.TripRecord
import com.cyrotor.dashboard.domain.WEATHER_MAX_AGE_MS
import com.cyrotor.dashboard.domain.decodeBackupPayload
import com.cyrotor.dashboard.domain.encodeBackupPayload
import com.cyrotor.dashboard.domain.decodeSavedPlaces
import com.cyrotor.dashboard.domain.encodeSavedPlaces
import com.cyrotor.dashboard.domain.distanceMeters
import com.cyrotor.dashboard.domain.recoverTrip
import com.cyrotor.dashboard.domain.visibleTripHistory
import com.cyrotor.dashboard.domain.weatherRefreshDue

import java.util.Calendar
import java.util.HashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DashboardRepository(private val context: Context) {
    /**
     * All persisted state lives in this single private "dashboard" file; every key read in init is
     * written back by persistTrip, updateService, save or the notification and place methods.
     */
    internal val prefs = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
    /**
     * An empty handler, so an exception that escapes a coroutine in this scope is ignored instead
     * of going to the default handler; the SupervisorJob keeps a failed child from cancelling its
     * siblings.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * Dispatchers.Main.immediate runs the tick loop and every coroutine launched here on the main
     * thread, so the plain vars and lists below are only touched from that one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + exceptionHandler)
    val tripHistory = MutableStateFlow<List<TripRecord>>(emptyList())
    /**
     * Full history, newest first, capped at 200 by addTripHistory; service distance sums and
     * backups read this list, not the filtered tripHistory.
     */
    private val allTrips = mutableListOf<TripRecord>()

    val serviceSchedule = MutableStateFlow<Map<ServiceType, ServiceItem>>(emptyMap())
    val notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val savedPlaces = MutableStateFlow<List<SavedPlace>>(emptyList())

    val arrivalNotice = MutableStateFlow<String?>(null) // Geofence & Arrival alerts banner
    val seatbeltNotice = MutableStateFlow(false) // Seatbelt reminder trigger state
    val serviceBannerNotice = MutableStateFlow<ServiceBannerNotice?>(null) // Overlay Banner State
    private val geofenceTracker = GeofenceTracker()

    /**
     * Ids the user dismissed; addNotification drops any notification whose id is in here, so a
     * regenerated alert with the same id stays hidden. Persisted as "dismissed_notifications".
     */
    internal val dismissedNotificationIds = mutableSetOf<String>()
    internal val readNotificationIds = mutableSetOf<String>()
    /**
     * Admin notice ids already shown as a banner, persisted so each notice pops up at most once
     * across restarts.
     */
    internal val shownAdminBannerIds = mutableSetOf<String>()

    val updateChecker = AppUpdateChecker(context)
    val license = LicenseManager(context, scope)
    /**
     * Replaced in init with the recovered trip and again in importBackupJson; anything holding the
     * old instance would not see later ticks.
     */
    private var engine: DriveEngine = DriveEngine()

    val settings = MutableStateFlow(VehicleSettings())
    val drive = MutableStateFlow(DriveState())
    val mapFix = MutableStateFlow<Fix?>(null)
    val gpsMessage = MutableStateFlow("Allow GPS access in setup")
    val online = MutableStateFlow(false); val weather = MutableStateFlow(Weather())
    val obd = ObdConnection(context, scope); val media = MediaRepository(context)
    private val weatherSource = WeatherRepository(context); private val locationSource = LocationSource(context, ::receiveLocation)

    // GPS diagnostics
    val locationDiagnostics = locationSource.diagnostics
    val locationAvailable = MutableStateFlow(false)
    val lastLocationDetails = MutableStateFlow("No location callback received")

    /**
     * Newest reading of any quality received within 5 s, used only for the diagnostic text and
     * gpsMessage; position below holds only readings that passed freshPosition and drives the map,
     * speed derivation and weather.
     */
    private var latestReading: LocationReading? = null
    private var position: LocationReading? = null
    private var running = false
    /**
     * Stored on the elapsedRealtime clock, not wall time, and passed to weatherRefreshDue to
     * throttle fetch attempts.
     */
    private var lastWeatherAttempt: Long? = null
    /**
     * Counts loop iterations; 0 means the first tick, and it gates the offline connectivity
     * recheck (every 120) and trip saving (every 10).
     */
    private var ticks = 0
    private var weatherJob: Job? = null
    /**
     * Wall-clock time of the last hourly license and notice check; 0 means none yet this process,
     * so the first online tick runs it at once.
     */
    private var lastHourlyCheckMs = 0L
    /**
     * True once the seatbelt reminder and service banner have fired for the current session;
     * cleared on screen off and whenever a trip completes, so the next trip start shows them
     * again.
     */
    private var seatbeltShownForNewSession = false

    /**
     * getString throws ClassCastException if the key holds another type; runCatching turns that or
     * any other read failure into the default.
     */
    private fun safeString(key: String, default: String? = null): String? = runCatching { prefs.getString(key, default) }.getOrDefault(default)
    private fun safeBoolean(key: String, default: Boolean): Boolean = runCatching { prefs.getBoolean(key, default) }.getOrDefault(default)
    private fun safeInt(key: String, default: Int): Int = runCatching { prefs.getInt(key, default) }.getOrDefault(default)
    private fun safeLong(key: String, default: Long): Long = runCatching { prefs.getLong(key, default) }.getOrDefault(default)
    /**
     * Besides a read failure, a stored NaN or infinite float is replaced by the default, so
     * distances and tank size are always finite.
     */
    private fun safeFloat(key: String, default: Float): Float {
        val v = runCatching { prefs.getFloat(key, default) }.getOrDefault(default)
        return if (!v.isFinite()) default else v
    }
    private fun safeStringSet(key: String): Set<String> = runCatching { prefs.getStringSet(key, emptySet()) ?: emptySet() }.getOrDefault(emptySet())

    init {
        // Stored vehicle settings; old English defaults fall back to the Indonesian ones
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Stored values equal to the older English defaults, or blank, become the Indonesian
        // defaults; light starts from a 06:00–16:59 guess and is recomputed just below.
        val loadedSettings = VehicleSettings(
            name = safeString("name", "Kendaraan Anda")?.takeIf { it != "Your vehicle" }?.takeIf { it.isNotBlank() } ?: "Kendaraan Anda",
            detail = safeString("detail", "Pilih model & tahun")?.takeIf { it != "Add model & year" }?.takeIf { it.isNotBlank() } ?: "Pilih model & tahun",
            image = safeString("image", null),
            light = currentHour in 6..16,
            themeMode = safeString("themeMode", "AUTO")?.takeIf { it in setOf("AUTO", "LIGHT", "DARK") } ?: "AUTO",
            transmission = safeString("transmission", "AUTOMATIC") ?: "AUTOMATIC",
            tankLiters = safeFloat("tank", 0f).takeIf { it > 0f }?.toDouble(),
            weather = safeBoolean("weather", true),
            seatbeltReminder = safeBoolean("seatbeltReminder", true),
            indonesian = safeBoolean("indonesian", true),
            thresholds = StatusThresholds(
                safeInt("coolantYellow", 100), safeInt("coolantRed", 110),
                safeInt("rangeYellow", 100), safeInt("rangeRed", 50)
            ).takeIf { it.valid } ?: StatusThresholds()
        )
        // Replaces the construction-time guess with isEffectiveLight for the current hour, the
        // same rule save and the tick loop apply.
        settings.value = loadedSettings.copy(light = loadedSettings.isEffectiveLight(hourOfDay = currentHour))

        // Initialize dismissed and read IDs
        dismissedNotificationIds.addAll(safeStringSet("dismissed_notifications"))
        // These sets must be filled before any addNotification call, otherwise dismissed items
        // would reappear and read ones would show as unread.
        readNotificationIds.addAll(safeStringSet("read_notifications"))
        shownAdminBannerIds.addAll(safeStringSet("shown_admin_banners"))

        // Initialize trip history
        tripHistory.value = runCatching { loadTripHistory() }.getOrDefault(emptyList())

        // Restore the active trip from persisted prefs
        val persistedTrip = Trip(
            distanceKm = safeFloat("tripKm", 0f).toDouble().coerceAtLeast(0.0),
            elapsedMs = safeLong("tripMs", 0L).coerceAtLeast(0L),
            active = safeBoolean("tripActive", false),
            exists = safeBoolean("tripExists", false),
            partial = safeBoolean("tripPartial", false)
        )

        // The stored stopped duration uses -1 for none, so any negative value becomes null;
        // recoverTrip also gets the last saved wall-clock time and the current one, since
        // elapsedRealtime restarts on reboot. Any failure yields an empty trip with no completed
        // record.
        val recovered = runCatching {
            val stoppedMs = safeLong("tripStoppedMs", -1L).takeIf { it >= 0L }
            recoverTrip(persistedTrip, stoppedMs, safeLong("tripLastTimestamp", 0L), System.currentTimeMillis())
        }.getOrElse {
            // Defensive fallback
            RecoveredTrip(Trip(), null, null)
        }
        // The engine is rebuilt with the recovered trip, and the immediate tick publishes its
        // state before the UI reads drive.
        engine = DriveEngine(recovered.trip, recovered.stoppedMs, SystemClock.elapsedRealtime())
        drive.value = engine.tick(SystemClock.elapsedRealtime())

        // Service scheduling
        serviceSchedule.value = runCatching { loadServiceSchedule() }.getOrDefault(emptyMap())

        // Load persistent saved places from shared prefs
        val placesJson = safeString("savedPlacesJson", null)
        // With no stored places JSON, geofence states are not restored either, since there is
        // nothing to track.
        if (placesJson == null) {
            savedPlaces.value = emptyList()
        } else {
            // Placeholders are matched by name plus coordinates within 0.0001 degrees of each, so
            // a user place with the same name elsewhere is kept.
            val loadedPlaces = decodeSavedPlaces(placesJson)
            // Remove the old default placeholder places
            val filteredPlaces = loadedPlaces.filterNot { p ->
                (p.name == "Rumah" && Math.abs(p.latitude - (-6.2088)) < 0.0001 && Math.abs(p.longitude - 106.8456) < 0.0001) ||
                (p.name == "Kantor" && Math.abs(p.latitude - (-6.1754)) < 0.0001 && Math.abs(p.longitude - 106.8272) < 0.0001) ||
                (p.name == "Sekolah" && Math.abs(p.latitude - (-6.3)) < 0.0001 && Math.abs(p.longitude - 106.8) < 0.0001)
            }
            savedPlaces.value = filteredPlaces

            // Save immediately if any placeholder places were removed
            if (filteredPlaces.size != loadedPlaces.size) {
                // Written back only when something was removed, so a normal launch does not
                // rewrite the list.
                prefs.edit().putString("savedPlacesJson", encodeSavedPlaces(filteredPlaces)).apply()
            }

            // Restore geofence states
            val geofenceStatesJson = safeString("geofenceStatesJson", null)
            // Restores per-place inside/outside state so a restart does not fire a fresh arrival
            // for a place the car is already at.
            geofenceTracker.restoreStateJson(geofenceStatesJson)
        }

        val recoveredCompletedTrip = recovered.completed
        // A trip that recovery closed (for example, one left idle too long) goes into history
        // before the engine's own first result.
        if (recoveredCompletedTrip != null) {
            addTripHistory(recoveredCompletedTrip)
        }

        // The first tick can also close a trip; both are recorded, and addTripHistory skips a
        // duplicate id.
        val immediateCompletedTrip = drive.value.completedTrip
        if (immediateCompletedTrip != null) {
            addTripHistory(immediateCompletedTrip)
        }

        // Writes the recovered trip and any new history entries back at once, so stored and live
        // state match from the start.
        persistTrip()

        // Trigger Seatbelt Reminder and Service Banner on cold start when no trip is active
        if (!drive.value.trip.active) {
            // Marked shown before triggering, so the first location fix that starts a trip in
            // receiveLocation does not show the reminder a second time.
            seatbeltShownForNewSession = true
            triggerStartupOrSessionBanners()
        } else {
            // With a trip already running after restart, only the service banner is re-evaluated
            // and the seatbelt reminder is not shown.
            checkAndShowServiceBanner()
        }

        // Register screen state receiver to trigger banners on SCREEN_ON
        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            val receiver = object : android.content.BroadcastReceiver() {
                // Banners fire only on a SCREEN_ON that follows a SCREEN_OFF seen by this
                // receiver, not on a stray first ON broadcast.
                private var wasScreenOff = false
                override fun onReceive(ctx: Context, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_ON -> {
                            if (wasScreenOff) {
                                wasScreenOff = false
                                // Screen on after off counts as a new session, so the reminder and
                                // service banner are shown and the flag blocks a repeat when the
                                // trip starts.
                                seatbeltShownForNewSession = true
                                triggerStartupOrSessionBanners()
                                // Re-check geofences when stationary
                                mapFix.value?.let { f ->
                                    if (f.speedKmh < DriveEngine.MOVING_KMH) {
                                        // Only a stationary fix is rechecked, because geofence
                                        // state was reset on screen off and a parked car otherwise
                                        // gets no new evaluation.
                                        checkGeofences(f.latitude, f.longitude, f.speedKmh)
                                    }
                                }
                            }
                        }
                        Intent.ACTION_SCREEN_OFF -> {
                            wasScreenOff = true
                            seatbeltShownForNewSession = false
                            // Clearing the flag and the tracker's session state lets both the
                            // reminder and geofence events fire again after the screen returns.
                            geofenceTracker.resetSession()
                        }
                    }
                }
            }
            // From API 33 a runtime receiver must state whether it is exported; it is registered
            // as not exported. The whole registration sits in runCatching, so a failure only loses
            // screen-driven banners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
        }

        // Runs until the scope is cancelled; each iteration is wrapped so one failing step skips
        // the rest of that tick without ending the loop.
        scope.launch {
            while (isActive) {
                runCatching { val now = SystemClock.elapsedRealtime(); val obdState = obd.state.value
                    // OBD speed counts only if the adapter is connected and its last update is 0–8
                    // s old; a timestamp in the future fails the range. Example: updated 3 s ago
                    // at 40 km/h gives motion context when 40 ≥ MOVING_KMH.
                    val motionContext = obdState.connected && now - obdState.updatedAt in 0..8_000 && (obdState.speed ?: 0.0) >= DriveEngine.MOVING_KMH
                    // Moving above 3 km/h by OBD invalidates the engine's map state, using the
                    // same 8 s freshness rule.
                    if (obdState.connected && now - obdState.updatedAt in 0..8_000 && (obdState.speed ?: 0.0) > 3.0) engine.invalidateMap()

                    drive.value = engine.tick(now, motionContext)
                    // completedTrip is handled once per tick result: saved to history, persisted,
                    // and the seatbelt session flag cleared for the next trip.
                    drive.value.completedTrip?.let { completed ->
                        addTripHistory(completed)
                        persistTrip()
                        // Clear trip session tracker on trip end so it pops up again on start or after parking
                        seatbeltShownForNewSession = false
                    }

                    // Connectivity is checked on the first tick, on every tick while online (so a
                    // drop is noticed within a second), and only every 120th tick (about two
                    // minutes) while offline.
                    if (ticks == 0 || online.value || ticks % 120 == 0) {
                        online.value = runCatching {
                            val manager = context.getSystemService(ConnectivityManager::class.java)
                            val caps = manager?.getNetworkCapabilities(manager.activeNetwork)
                            // Online means a validated network, or one that claims internet over
                            // Wi-Fi, cellular or Ethernet; a missing manager or capabilities, or
                            // any exception, counts as offline.
                            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true ||
                                    (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                                            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
                        }.getOrDefault(false)
                    }

                    locationAvailable.value = position?.freshPosition(now) == true
                    // A stale position removes the map marker rather than leaving it at an old
                    // spot.
                    if (position?.freshPosition(now) != true) mapFix.value = null

                    // The GPS message is rewritten only while updates are running; the when
                    // branches go from the most basic cause (no permission, location off) to the
                    // most specific (speed quality), so the first match wins.
                    if (running) { val active = latestReading?.takeIf { now - it.timestampMillis in 0..5_000 }
                        gpsMessage.value = when { !hasLocationPermission() -> "Allow location access in setup"
                            !locationSource.enabled() -> "Enable location in Android settings"
                            drive.value.fix != null -> "Location connected"
                            active == null -> locationSource.waitingMessage()
                            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> "Approximate location · allow precise location"
                            !active.freshPosition(now) -> "Location weak · try outdoors"
                            active.accuracyMeters!! > 30f -> "Location weak · try outdoors"
                            active.speedMetersPerSecond == null || active.source == "network" -> "Location found · speed unavailable"
                            else -> "Speed accuracy insufficient · try outdoors" } }

                    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    // Re-evaluated every tick so an automatic theme follows the clock; settings is
                    // written only on a change, avoiding needless emissions.
                    val autoLight = settings.value.isEffectiveLight(hourOfDay = currentHour)
                    if (settings.value.light != autoLight) {
                        settings.value = settings.value.copy(light = autoLight)
                    }

                    // Update km driven on every cycle before checking schedule banners
                    refreshServiceDrivenKm()

                    // Check Service schedules for alerts
                    val allSchedules = serviceSchedule.value
                    val nowMs = System.currentTimeMillis()
                    // Runs every tick, but each notification id is fixed per service type, so
                    // addNotification replaces the same entry instead of stacking copies, and a
                    // dismissed one stays hidden.
                    allSchedules.values.forEach { item ->
                        if (item.enabled && item.isDue(nowMs)) {
                            val targetKm = item.targetDistanceKm
                            // The distance text is used when a target exists and driven km has
                            // reached it; otherwise the item is due by date. Example: target 5000,
                            // driven 5012.4 gives "5000 km ... reached".
                            val msg = if (targetKm != null && item.currentDrivenKm >= targetKm.toDouble()) {
                                val targetKmInt = targetKm.toInt()
                                if (settings.value.indonesian) {
                                    "Jarak servis $targetKmInt km untuk ${item.type.titleId} telah tercapai."
                                } else {
                                    "Service distance $targetKmInt km for ${item.type.titleEn} reached."
                                }
                            } else {
                                if (settings.value.indonesian) {
                                    "Waktu servis untuk ${item.type.titleId} telah tiba."
                                } else {
                                    "Service for ${item.type.titleEn} is due."
                                }
                            }

                            addNotification(AppNotification(
                                id = "service_due_${item.type.id}",
                                type = NotificationType.SERVICE_DUE,
                                title = if (settings.value.indonesian) "Jadwal Servis: ${item.type.titleId}" else "Service Due: ${item.type.titleEn}",
                                message = msg,
                                createdAtEpochMs = nowMs,
                                actionType = "OPEN_SERVICE"
                            ))
                        }
                    }

                    // Listing Map Download alerts
                    val downloadState = MapDownloads.get(context).state.value
                    val selectedMap = downloadState.choice
                    // A READY download with a chosen map gives one notification per map id,
                    // refreshed each tick until dismissed.
                    if (downloadState.stage == MapDownloadStage.READY && selectedMap != null) {
                        val title = if (settings.value.indonesian) "Peta Siap Dipasang" else "Map Ready to Install"
                        val message = if (settings.value.indonesian) {
                            "${selectedMap.name} selesai didownload. Ketuk untuk pasang."
                        } else {
                            "${selectedMap.name} download complete. Tap to install."
                        }
                        addNotification(AppNotification(
                            id = "map_ready_${selectedMap.id}",
                            type = NotificationType.MAP_DOWNLOAD,
                            title = title,
                            message = message,
                            createdAtEpochMs = nowMs,
                            actionType = "INSTALL_MAP"
                        ))
                    }

                    // Hourly license heartbeat and update/admin notice check while online
                    if (online.value) { val currentTime = System.currentTimeMillis()
                        // Uses wall-clock time. Example: last check at T, next at T + 3,600,000 ms
                        // or later; a backwards clock change delays the next check until it is an
                        // hour past the stored value again.
                        if (lastHourlyCheckMs == 0L || currentTime - lastHourlyCheckMs >= 3_600_000L) {
                            lastHourlyCheckMs = currentTime
                            // The license heartbeat is started before the update and notice fetch,
                            // which run in their own coroutine so the tick does not wait on the
                            // network.
                            license.verifyHeartbeat(true)
                            scope.launch { 
                                updateChecker.check(true, license.state.value.serverUrl)?.let { addNotification(it) }
                                // Fetch and show admin notices if any
                                updateChecker.fetchAdminNotifications(license.state.value.serverUrl, license.state.value.serialNumber).forEach { notice ->
                                    addNotification(notice)
                                    // A notice gets a banner only if it was never read, dismissed
                                    // or shown before; the shown set is persisted right away so a
                                    // restart does not repeat it.
                                    if (!readNotificationIds.contains(notice.id) && 
                                        !dismissedNotificationIds.contains(notice.id) && 
                                        !shownAdminBannerIds.contains(notice.id)) {
                                        shownAdminBannerIds.add(notice.id)
                                        prefs.edit().putStringSet("shown_admin_banners", HashSet(shownAdminBannerIds)).apply()
                                        // Admin notices reuse the arrival banner flow, so a later
                                        // geofence event replaces this text.
                                        arrivalNotice.value = "🔔 ${notice.title} — ${notice.message}"
                                    }
                                }
                            }
                        }
                    }

                    // The modulo gates only persistTrip, which runs every tenth tick (about every
                    // 10 s); refreshWeather is a separate statement and runs on every tick.
                    if (++ticks % 10 == 0) persistTrip(); refreshWeather(now)
                }.onFailure { if (it is CancellationException) throw it }
                delay(1_000)
            }
        }
    }

    /**
     * Callback from LocationSource. Reading age and freshness decide which of three consumers sees
     * it: the diagnostics, the map and geofences, and the engine that tracks trips.
     */
    private fun receiveLocation(reading: LocationReading) {
        val now = SystemClock.elapsedRealtime()
        // reading.timestampMillis is on the elapsedRealtime clock. Readings more than 5 s old, or stamped later
        // than now, are dropped before they touch any state.
        if (now - reading.timestampMillis !in 0..5_000) return

        // Diagnostic details for GPS monitoring
        if (reading.timestampMillis >= (latestReading?.timestampMillis ?: Long.MIN_VALUE)) {
            // Equal or newer readings replace the diagnostic one; an out-of-order older reading is
            // ignored.
            latestReading = reading
            val accText = reading.accuracyMeters?.let { "${it.toInt()} m" } ?: "unavailable"
            val spdText = if (reading.speedMetersPerSecond != null) "available" else "unavailable"
            lastLocationDetails.value = "Source: ${reading.source} · accuracy: $accText · measured speed: $spdText"
        }

        // Map marker fix; speed falls back from measured, to derived from the previous position, to OBD
        if (reading.freshPosition(now) && reading.timestampMillis >= (position?.timestampMillis ?: Long.MIN_VALUE)) {
            // Only fresh readings at least as new as the last position move the marker; prevPos is
            // kept for deriving speed.
            val prevPos = position
            position = reading

            // Measured speed in m/s becomes km/h and is clamped to 0..300; a non-finite value
            // counts as missing.
            val measuredSpeed = reading.speedMetersPerSecond?.takeIf { it.isFinite() }
                ?.let { (it * 3.6).coerceIn(0.0, 300.0) }

            // Derived speed needs two positions 200 ms to 15 s apart. Example: 30 m in 2 s gives
            // 30 / 2 × 3.6 = 54 km/h, clamped to 0..200. Without either, OBD speed is used, else
            // 0.
            val representativeSpeed = if (measuredSpeed != null) {
                measuredSpeed
            } else if (prevPos != null && reading.timestampMillis - prevPos.timestampMillis in 200..15_000) {
                val dt = (reading.timestampMillis - prevPos.timestampMillis) / 1000.0
                val dist = distanceMeters(prevPos.latitude, prevPos.longitude, reading.latitude, reading.longitude)
                (dist / dt * 3.6).coerceIn(0.0, 200.0)
            } else {
                obd.state.value.speed?.takeIf { it.isFinite() } ?: 0.0
            }

            // A reading without accuracy is shown as 10 m.
            mapFix.value = Fix(
                latitude = reading.latitude,
                longitude = reading.longitude,
                speedKmh = representativeSpeed,
                accuracyMeters = reading.accuracyMeters ?: 10f,
                gpsTimeMs = reading.timestampMillis
            )

            // Evaluate geofences on the new position
            checkGeofences(reading.latitude, reading.longitude, representativeSpeed)
        }

        // Trip tracking requires precise location permission
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return

        // Coarse-only permission stops here, so the map still updates but trips are not counted;
        // readings not fit for driving are dropped by drivingFix returning null.
        val currentFix = reading.drivingFix(now) ?: return
        // Captured before accept so a switch from inactive to active can be detected on this
        // reading.
        val wasActive = drive.value.trip.active
        val displayedState = engine.accept(currentFix)
        drive.value = displayedState
        displayedState.completedTrip?.let { completed ->
            addTripHistory(completed); persistTrip()
            seatbeltShownForNewSession = false
        }
        // The engine's fix, when present, replaces the marker set above.
        displayedState.fix?.let { mapFix.value = it }

        // Trigger Seatbelt Reminder and Service Banner once per new trip session
        if (((!wasActive && displayedState.trip.active) || (displayedState.completedTrip != null && displayedState.trip.active)) && !seatbeltShownForNewSession) {
            // Fires when a trip becomes active, or when one trip ends and a new one starts on the
            // same reading, unless this session already showed it.
            seatbeltShownForNewSession = true
            triggerStartupOrSessionBanners()
        }
    }

    /**
     * Calling again while running does nothing; without any location permission, updates are not
     * started and only the message is set.
     */
    fun startGps() {
        if (running) return
        if (!hasLocationPermission()) {
            gpsMessage.value = "Allow location access in setup"
            return
        }
        running = true
        gpsMessage.value = "Waiting for location"
        locationSource.start()
    }

    /**
     * Returns true if any level of location permission (coarse or fine) has been granted.
     * When false, location updates are not started.
     */
    fun hasLocationPermission(): Boolean = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun restartGps() {
        // Stopping first resets running, which startGps needs in order to start again.
        stopGps()
        startGps()
    }

    /**
     * Besides stopping updates, it clears the marker and saves the trip so an interruption here is
     * recoverable at the next launch.
     */
    fun stopGps() {
        locationSource.stop()
        engine.invalidateMap()
        mapFix.value = null
        running = false
        persistTrip()
    }

    /**
     * Called every tenth tick, on trip completion, on GPS stop and after import. Both history
     * lists are written so loadTripHistory can prefer the full one.
     */
    private fun persistTrip() { val trip = drive.value.trip
        // Current stopped duration from the monotonic clock
        val currentStopped = engine.stoppedDuration(
            SystemClock.elapsedRealtime()
        )

        // tripLastTimestamp is wall-clock time and the stopped duration is stored with -1 for
        // none; recoverTrip uses both to judge how long the app was away.
        prefs.edit().putFloat("tripKm", trip.distanceKm.toFloat())
            .putLong("tripMs", trip.elapsedMs)
            .putBoolean("tripActive", trip.active)
            .putBoolean("tripExists", trip.exists)
            .putBoolean("tripPartial", trip.partial)
            .putLong("tripLastTimestamp", System.currentTimeMillis())
            .putLong("tripStoppedMs", currentStopped ?: -1L)
            .putString("tripHistoryJson", encodeTripHistory(tripHistory.value))
            .putString("allTripsHistoryJson", encodeTripHistory(allTrips))
            .apply()
    }

    // Retrieve historical records
    private fun loadTripHistory(): List<TripRecord> {
        // The full list is preferred; the older visible-only key is the fallback, and with neither
        // there is no history.
        val historyJson = safeString("allTripsHistoryJson", null)
            ?: safeString("tripHistoryJson", null)
            ?: return emptyList()
        // A malformed array gives an empty history rather than a crash; a single non-object entry
        // is skipped.
        val history = try {
            val array = JSONArray(historyJson)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                val distance = obj.optDouble("distanceKm", 0.0)
                val duration = obj.optLong("durationMs", 0L)
                val avgKmh = obj.optDouble("averageKmh", 0.0)
                val endTime = obj.optLong("completedAt", 0L)

                // Entries shorter than 0.05 km (50 m) or non-finite are dropped, the same rule
                // addTripHistory applies.
                if (!distance.isFinite() || distance < 0.05) return@mapNotNull null

                // A missing id is replaced by the current time plus the index, so entries loaded
                // together still get distinct ids.
                TripRecord(
                    id = obj.optLong("id", System.currentTimeMillis() + i),
                    distanceKm = distance,
                    durationMs = duration.coerceAtLeast(0L),
                    averageKmh = avgKmh.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                    completedAt = endTime
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
        // Side effect: allTrips is refilled from the full list while only the visible subset is
        // returned for tripHistory.
        allTrips.clear()
        allTrips.addAll(history)
        return history.visibleTripHistory()
    }

    /**
     * Writes the same five keys loadTripHistory reads back.
     */
    private fun encodeTripHistory(list: List<TripRecord>): String {
        val array = JSONArray()
        list.forEach { record ->
            array.put(JSONObject().apply {
                put("id", record.id)
                put("distanceKm", record.distanceKm)
                put("durationMs", record.durationMs)
                put("averageKmh", record.averageKmh)
                put("completedAt", record.completedAt)
            })
        }
        return array.toString()
    }

    // Append trip to tracker
    private fun addTripHistory(trip: TripRecord) {
        // Non-finite or sub-50 m trips are never recorded.
        if (!trip.distanceKm.isFinite()) return
        if (trip.distanceKm < 0.05) return
        // Newest first, unique by id; past 200 entries the oldest at the end is removed. Example:
        // with 200 stored, adding one drops the former 200th.
        if (allTrips.none { it.id == trip.id }) {
            allTrips.add(0, trip)
            if (allTrips.size > 200) allTrips.removeAt(allTrips.lastIndex)
        }
        val current = tripHistory.value.toMutableList()
        // tripHistory is deduplicated separately, then refiltered through visibleTripHistory.
        if (current.none { it.id == trip.id }) {
            current.add(0, trip)
            tripHistory.value = current.visibleTripHistory()
        }
        // New distance can change service progress, so driven km is recomputed here; persisting is
        // left to callers, who each call persistTrip.
        refreshServiceDrivenKm()
    }

    /**
     * Sums distances of trips completed at or after the start time in allTrips. Example: trips of
     * 12.5 and 30 km after the date give 42.5; a null or non-positive date gives 0.
     */
    fun calculateDrivenKmSince(startDateEpochMs: Long?): Double {
        if (startDateEpochMs == null || startDateEpochMs <= 0) return 0.0
        return allTrips.filter { trip ->
            trip.completedAt >= startDateEpochMs && trip.distanceKm.isFinite() && trip.distanceKm > 0.0
        }.sumOf { it.distanceKm }
    }

    /**
     * Only items with both a distance target and a start date are tracked; changes under 0.01 km
     * are ignored so the flow is not re-emitted every tick for float noise.
     */
    fun refreshServiceDrivenKm() {
        val current = serviceSchedule.value.toMutableMap()
        var changed = false
        current.forEach { (type, item) ->
            if (item.targetDistanceKm != null && item.setAtEpochMs != null) {
                val newDrivenKm = calculateDrivenKmSince(item.setAtEpochMs)
                if (Math.abs(newDrivenKm - item.currentDrivenKm) > 0.01) {
                    current[type] = item.copy(currentDrivenKm = newDrivenKm)
                    changed = true
                }
            }
        }
        if (changed) {
            serviceSchedule.value = current
        }
    }

    // Load state from preference
    private fun loadServiceSchedule(): Map<ServiceType, ServiceItem> {
        // Stored 0 values mark "not set" and become null; the month interval defaults to 6 and is
        // clamped to 1..99; every ServiceType gets an entry.
        val map = mutableMapOf<ServiceType, ServiceItem>()
        ServiceType.values().forEach { type ->
            val typeId = type.id
            val enabled = safeBoolean("service_${typeId}_enabled", true)
            val due = safeLong("service_${typeId}_due", 0L).takeIf { it > 0 }
            val interval = safeInt("service_${typeId}_interval", 6).coerceIn(1, 99)
            val targetKm = safeFloat("service_${typeId}_target_km", 0f).toDouble().takeIf { it.isFinite() && it > 0.0 }
            val setAt = safeLong("service_${typeId}_set_at", 0L).takeIf { it > 0 }
            val drivenKm = if (targetKm != null && setAt != null) calculateDrivenKmSince(setAt) else 0.0
            map[type] = ServiceItem(type, enabled, due, interval, targetKm, setAt, drivenKm)
        }
        return map
    }

    fun updateService(item: ServiceItem) {
        // Driven km is always recomputed from trip history rather than taken from the caller.
        val updatedItem = item.copy(currentDrivenKm = if (item.targetDistanceKm != null && item.setAtEpochMs != null) {
            calculateDrivenKmSince(item.setAtEpochMs)
        } else {
            0.0 // No distance tracking without a target and start date
        })
        val current = serviceSchedule.value.toMutableMap()
        current[item.type] = updatedItem
        serviceSchedule.value = current

        // Nulls are written as 0, matching the markers loadServiceSchedule reads back as null.
        prefs.edit()
            .putBoolean("service_${item.type.id}_enabled", item.enabled)
            .putLong("service_${item.type.id}_due", item.dueEpochMs ?: 0L)
            .putInt("service_${item.type.id}_interval", item.intervalMonths)
            .putFloat("service_${item.type.id}_target_km", (item.targetDistanceKm ?: 0.0).toFloat())
            .putLong("service_${item.type.id}_set_at", item.setAtEpochMs ?: 0L)
            .apply()

        // Re-evaluate the service banner
        checkAndShowServiceBanner()
    }

    // Helpers
    fun addNotification(notification: AppNotification) {
        // A dismissed id is never shown again; read state comes from the persisted set as well as
        // from the earlier copy.
        if (notification.id in dismissedNotificationIds) return
        val isRead = notification.id in readNotificationIds
        val current = notifications.value.toMutableList()
        val index = current.indexOfFirst { it.id == notification.id }
        // Same id replaces in place, keeping position, and once read it stays read. Example: a
        // refreshed service_due text keeps the old read flag.
        if (index >= 0) {
            val old = current[index]
            // Replace with the new notification, keeping the read flag if it was already read
            current[index] = notification.copy(read = old.read || isRead)
        } else {
            // New notifications go to the front.
            current.add(0, notification.copy(read = notification.read || isRead))
        }
        notifications.value = current
    }

    fun markNotificationRead(id: String) {
        readNotificationIds.add(id)
        // A copy is stored, so later changes to the in-memory set do not alias the stored set.
        prefs.edit().putStringSet("read_notifications", HashSet(readNotificationIds)).apply()
        notifications.value = notifications.value.map { if (it.id == id) it.copy(read = true) else it }
    }

    fun markAllNotificationsRead() {
        val current = notifications.value
        // Only ids currently listed are added; notifications created later start unread.
        current.forEach { readNotificationIds.add(it.id) }
        prefs.edit().putStringSet("read_notifications", HashSet(readNotificationIds)).apply()
        notifications.value = current.map { it.copy(read = true) }
    }

    fun dismissNotification(id: String) {
        dismissedNotificationIds.add(id)
        // Persisting the id matters because several alerts are regenerated each tick under the
        // same id.
        prefs.edit().putStringSet("dismissed_notifications", HashSet(dismissedNotificationIds)).apply()
        notifications.value = notifications.value.filter { it.id != id }
    }

    fun addSavedPlace(place: SavedPlace) {
        // Replacing by id moves an edited place to the end of the list.
        val current = savedPlaces.value.filter { it.id != place.id } + place
        savedPlaces.value = current
        prefs.edit().putString("savedPlacesJson", encodeSavedPlaces(current)).apply()
        // Immediately check geofence against the current position
        mapFix.value?.let { f ->
            checkGeofences(f.latitude, f.longitude, f.speedKmh)
        }
    }

    fun removeSavedPlace(id: String) {
        val current = savedPlaces.value.filter { it.id != id }
        savedPlaces.value = current
        // The tracker's state for the place is dropped and saved together with the new list.
        geofenceTracker.removePlace(id)
        prefs.edit()
            .putString("savedPlacesJson", encodeSavedPlaces(current))
            .putString("geofenceStatesJson", geofenceTracker.exportStateJson())
            .apply()
    }

    fun dismissArrivalNotice() {
        arrivalNotice.value = null
    }

    fun dismissSeatbeltNotice() {
        seatbeltNotice.value = false
    }

    fun dismissServiceBannerNotice() {
        serviceBannerNotice.value = null
    }

    // --- Boot & Trip Startup Reminders ---
    private fun triggerStartupOrSessionBanners() {
        // The reminder respects the setting; the service banner is always re-evaluated.
        if (settings.value.seatbeltReminder) {
            seatbeltNotice.value = true
        }
        checkAndShowServiceBanner()
    }

    // --- Routine Maintenance Reminders Checker ---
    fun checkAndShowServiceBanner() {
        // Driven km must be refreshed first so distance targets count in isDue and isNearDue.
        refreshServiceDrivenKm()
        val now = System.currentTimeMillis()
        val schedules = serviceSchedule.value
        val indonesian = settings.value.indonesian

        val dueItems = schedules.values.filter {
            it.enabled && (it.isDue(now) || it.isNearDue(now))
        }

        // With nothing due or near due, any existing banner is cleared.
        if (dueItems.isEmpty()) {
            serviceBannerNotice.value = null
            return
        }

        // One overdue item makes the whole banner the overdue kind, even if the others are only
        // near due.
        val isOverdue = dueItems.any { it.isDue(now) }
        val title = if (isOverdue) {
            if (indonesian) "Jadwal Servis Jatuh Tempo!" else "Service Overdue!"
        } else {
            if (indonesian) "Pengingat Jadwal Servis (Segera Tiba)" else "Upcoming Service Reminder"
        }

        // Items are joined with " · ", each as name plus formatRemaining text in the chosen
        // language.
        val msgList = dueItems.joinToString(" · ") { item ->
            val name = if (indonesian) item.type.titleId else item.type.titleEn
            val rem = item.formatRemaining(now, indonesian)
            "$name ($rem)"
        }

        serviceBannerNotice.value = ServiceBannerNotice(title, msgList, isOverdue)
    }

    private fun checkGeofences(lat: Double, lon: Double, speedKmh: Double) {
        val event = geofenceTracker.evaluate(savedPlaces.value, lat, lon, speedKmh)
        // Tracker state is saved on every evaluation, so a restart resumes inside/outside state.
        prefs.edit().putString("geofenceStatesJson", geofenceTracker.exportStateJson()).apply()
        event?.let { message ->
            // Reset to null first so a repeated message is emitted again
            arrivalNotice.value = null
            arrivalNotice.value = message

            // Also log to notification center for tracking
            val isDeparture = message.startsWith("Anda meninggalkan", ignoreCase = true)
            val isArrival = message.startsWith("Anda telah sampai", ignoreCase = true)
            if (isDeparture || isArrival) {
                val nowMs = System.currentTimeMillis()
                addNotification(AppNotification(
                    id = "geofence_${nowMs / 10000}_${message.hashCode()}", // 10-second bucket
                    type = NotificationType.ADMIN_MESSAGE,
                    title = if (isDeparture) "🚗 Geofence · Keluar Lokasi" else "📍 Geofence · Masuk Lokasi",
                    message = message,
                    createdAtEpochMs = nowMs,
                    read = false
                ))
            }
        }
    }

    // Save
    fun save(value: VehicleSettings) {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The light flag is recomputed from the hour, not trusted from the caller, and then
        // written with all other fields.
        val finalSettings = value.copy(light = value.isEffectiveLight(hourOfDay = currentHour))
        settings.value = finalSettings
        prefs.edit().putString("name", finalSettings.name).putString("detail", finalSettings.detail).putString("image", finalSettings.image)
            .putBoolean("light", finalSettings.light).putString("themeMode", finalSettings.themeMode)
            .putString("transmission", finalSettings.transmission).putFloat("tank", (finalSettings.tankLiters ?: 0.0).toFloat())
            .putBoolean("weather", finalSettings.weather).putBoolean("seatbeltReminder", finalSettings.seatbeltReminder).putBoolean("indonesian", finalSettings.indonesian)
            .putInt("coolantYellow", finalSettings.thresholds.coolantYellow).putInt("coolantRed", finalSettings.thresholds.coolantRed)
            .putInt("rangeYellow", finalSettings.thresholds.rangeYellow).putInt("rangeRed", finalSettings.thresholds.rangeRed)
            .apply()

        // If user disables seatbelt reminder, immediately hide any active seatbelt banner
        if (!finalSettings.seatbeltReminder) {
            seatbeltNotice.value = false
        }

        // Disable the transmission oil service for manual transmissions
        if (finalSettings.transmission == "MANUAL") {
            // Going through updateService also persists the disabled item and re-evaluates the
            // banner.
            serviceSchedule.value[ServiceType.TRANSMISSION_OIL]?.let { trans ->
                if (trans.enabled) {
                    updateService(trans.copy(enabled = false))
                }
            }
        }
    }

    /**
     * Exports format version 1 with the full allTrips list rather than the visible subset, plus
     * the current trip, schedules and places.
     */
    @Throws(JSONException::class)
    fun exportBackupJson(): String = encodeBackupPayload(
        BackupPayload(
            1,
            System.currentTimeMillis(),
            BuildConfig.VERSION_NAME,
            settings.value,
            drive.value.trip,
            allTrips.toList(),
            serviceSchedule.value,
            savedPlaces.value)
    )

    /**
     * On decode failure nothing changes and the failed Result is returned. On success, history is
     * replaced, not merged.
     */
    fun importBackupJson(rawJson: String): Result<BackupPayload> {
        val payloadResult = decodeBackupPayload(rawJson)
        if (payloadResult.isSuccess) {
            val payload = payloadResult.getOrThrow()
            // Clear current trips and load backup trips
            allTrips.clear()
            allTrips.addAll(payload.allTrips)
            tripHistory.value = allTrips.visibleTripHistory()

            // Propagate active trip if present
            if (!drive.value.trip.active && payload.activeTrip.exists) {
                engine = DriveEngine(payload.activeTrip, null, SystemClock.elapsedRealtime())
                drive.value = engine.tick(SystemClock.elapsedRealtime())
            }

            // Map and service schedules
            if (payload.savedPlaces.isNotEmpty()) {
                savedPlaces.value = payload.savedPlaces
                prefs.edit().putString("savedPlacesJson", encodeSavedPlaces(payload.savedPlaces)).apply()
            }

            // Each item goes through updateService, so driven km is recomputed from the imported
            // trips and each item is saved to prefs.
            payload.serviceSchedule.values.forEach { item ->
                updateService(item)
            }

            // Settings merge, keeping the local vehicle image
            save(payload.settings.copy(image = settings.value.image))
            persistTrip()
        }
        return payloadResult
    }

    /**
     * Called every tick. Disabling weather cancels any running fetch and clears the shown data.
     */
    private fun refreshWeather(now: Long) { if (!settings.value.weather) { weatherJob?.cancel(); weather.value = Weather(); return }
        // Before the first fetch, a cached reading with a temperature is shown.
        if (weather.value.fetchedAt == 0L) weatherSource.cached().takeIf { it.temperature != null }?.let { weather.value = it }
        // A reading older than 2 h (WEATHER_MAX_AGE_MS), or stamped in the future, is marked expired.
        if (weather.value.fetchedAt > 0 && System.currentTimeMillis() - weather.value.fetchedAt !in 0..WEATHER_MAX_AGE_MS)
            weather.value = Weather(message = "Weather expired · internet required")
        // Offline shows the cached reading, replacing the expired message just set.
        if (!online.value) { weather.value = weatherSource.cached(); return }
        // Weather needs a fresh position; the message is shown only when there is no temperature
        // to keep.
        val pos = position?.takeIf { it.freshPosition(now) }; if (pos == null) { if (weather.value.temperature == null) weather.value = Weather(message = "Weather requires location") ; return }
        // Skipped while a fetch is running or weatherRefreshDue says it is too soon, using wall
        // time for data age and the monotonic clock for the last attempt.
        if (weatherJob?.isActive == true || !weatherRefreshDue(System.currentTimeMillis(), weather.value.fetchedAt, now, lastWeatherAttempt)) return
        lastWeatherAttempt = now
        // The result is dropped if weather was turned off while the fetch ran.
        weatherJob = scope.launch { val reading = weatherSource.fetch(pos.latitude, pos.longitude); if (settings.value.weather) weather.value = reading }
    }
}
