/*
 * Tracks one map region download through an Android download backend and keeps its id, region and
 * deferred flag in shared preferences so the state survives restarts. A poll on the main
 * dispatcher runs once per second and copies backend progress into a state flow. download, cancel,
 * later and askToInstall change that state directly. install hands the finished file to
 * OfflineMaps and then resets or restores the state from its callback. The companion keeps one
 * shared instance, and the region and city lists supply the choices that download accepts.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapDownloads(
    context: Context,
    private val backend: MapDownloadBackend,
    preferencesName: String = "map-downloads",
) {
    /**
     * Keys "id", "region" and "deferred" are written together and cleared together, so they always
     * describe the same download.
     */
    private val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Rebuilt from prefs: a stored id of 0 or more starts as WAITING so the first poll fetches
     * real progress, and a saved region missing from indonesiaMaps gives a null choice.
     */
    private val _state = MutableStateFlow(
            MapDownloadState(
                prefs.getLong("id", -1),
                indonesiaMaps.firstOrNull { it.id == prefs.getString("region", null) },
                if (prefs.getLong("id", -1) >= 0) MapDownloadStage.WAITING else MapDownloadStage.IDLE
            ),
        )
    val state = _state

    init {
        // Poll the download service once per second while the scope is alive.
        scope.launch {
            // The loop ends only when close cancels the scope, since delay is cancellable.
            while (isActive) {
                refresh()
                delay(1_000)
            }
        }
    }

    private suspend fun refresh() {
        val current = state.value
        // No polling without a download, and none while INSTALLING or FAILED, so install's state
        // and a failure message are not overwritten.
        if (current.id < 0 ||
            current.stage in listOf(MapDownloadStage.INSTALLING, MapDownloadStage.FAILED)
        ) {
            return
        }
        // Any throwable from the backend becomes FAILED, which also halts polling until download
        // is called again.
        val progress = withContext(Dispatchers.IO) {
            try {
                backend.progress(current.id)
            } catch (_: Throwable) {
                DownloadProgress(MapDownloadStage.FAILED, message = "Android download service unavailable")
            }
        }
        // State is read again after the IO switch; if cancel, download or install changed the id
        // or began installing meanwhile, the stale progress is dropped.
        val latest = state.value
        if (latest.id != current.id || latest.stage == MapDownloadStage.INSTALLING) {
            return
        }
        // canInstall needs READY and no deferral; for example, after later() a READY poll still
        // yields false.
        _state.value = latest.copy(
            stage = progress.stage,
            bytes = progress.downloadedBytes,
            total = progress.totalBytes,
            canInstall = progress.stage == MapDownloadStage.READY &&
                !prefs.getBoolean("deferred", false),
            message = if (progress.stage == MapDownloadStage.READY &&
                latest.stage == MapDownloadStage.READY
            ) {
                latest.message
            } else {
                progress.message
            },
        )
    }

    /**
     * Only a known region id is accepted, and only from IDLE or FAILED; a waiting or ready
     * download must be cancelled first.
     */
    fun download(choice: MapDownloadChoice) {
        if (indonesiaMaps.none { it.id == choice.id } ||
            state.value.stage !in listOf(MapDownloadStage.IDLE, MapDownloadStage.FAILED)
        ) {
            return
        }
        try {
            // Any earlier backend entry, such as a failed one, is removed before the new one is
            // queued.
            if (state.value.id >= 0) backend.remove(state.value.id)
            val id = backend.enqueue(choice)
            // commit is synchronous, so a failed write is detected here and the new entry removed,
            // keeping the backend and prefs in step.
            val saved = prefs
                .edit()
                .putLong("id", id)
                .putString("region", choice.id)
                .putBoolean("deferred", false)
                .commit()
            if (!saved) {
                backend.remove(id)
                error("Cannot save download")
            }
            _state.value = MapDownloadState(id, choice, MapDownloadStage.WAITING)
        } catch (_: Exception) {
            // On any failure every saved key is dropped, and the state keeps the choice so the UI
            // can offer a retry.
            prefs.edit().clear().apply()
            _state.value = MapDownloadState(
                choice = choice,
                message = "Android download service unavailable",
                stage = MapDownloadStage.FAILED,
            )
        }
    }

    /**
     * The deferral is persisted, so it outlasts restarts and each READY poll keeps canInstall
     * false.
     */
    fun later() {
        prefs.edit().putBoolean("deferred", true).apply()
        _state.value = state.value.copy(canInstall = false)
    }

    /**
     * Clears the deferral; canInstall turns true only if the download is already READY.
     */
    fun askToInstall() {
        prefs.edit().putBoolean("deferred", false).apply()
        _state.value = state.value.copy(canInstall = state.value.stage == MapDownloadStage.READY)
    }

    /**
     * Ignored while INSTALLING. If removal throws, prefs and id are kept and only the message
     * changes, so cancel can be retried.
     */
    fun cancel() {
        if (state.value.stage == MapDownloadStage.INSTALLING) return
        try {
            if (state.value.id >= 0) backend.remove(state.value.id)
        } catch (_: Throwable) {
            _state.value = state.value.copy(message = "Android download service unavailable")
            return
        }
        prefs.edit().clear().apply()
        _state.value = MapDownloadState()
    }

    /**
     * Needs READY and an OfflineMaps that is not busy; otherwise nothing happens.
     */
    fun install(offline: OfflineMaps) {
        val current = state.value
        if (current.stage != MapDownloadStage.READY || offline.busy.value) return
        val uri = runCatching { backend.uri(current.id) }.getOrNull()
        // A missing file URI moves to FAILED, which stops polling and lets download start over.
        if (uri == null) {
            _state.value = current.copy(
                stage = MapDownloadStage.FAILED,
                canInstall = false,
                message = "Download file missing. Retry download.",
            )
            return
        }
        // INSTALLING makes refresh skip this download until the callback runs.
        _state.value = current.copy(
            stage = MapDownloadStage.INSTALLING,
            canInstall = false,
            message = "",
        )
        // The imported file is named after the region id, for example "java.map".
        offline.import(uri, "${current.choice!!.id}.map") { ok ->
            scope.launch {
                if (ok) {
                    // A failed removal after a good import is ignored; prefs are cleared either
                    // way.
                    runCatching { backend.remove(current.id) }
                    prefs.edit().clear().apply()
                    _state.value = MapDownloadState(message = "Offline map ready")
                } else {
                    // On failure the READY snapshot comes back with canInstall true and
                    // OfflineMaps' message, and the deferral is cleared, so the user can retry.
                    prefs.edit().putBoolean("deferred", false).apply()
                    _state.value = current.copy(canInstall = true, message = offline.message.value)
                }
            }
        }
    }

    fun close() {
        // Ends polling; launches from a later install callback will not run either.
        scope.cancel()
    }

    companion object {
        @Volatile
        private var instance: MapDownloads? = null

        /**
         * Double-checked locking on the volatile field builds at most one instance, always from
         * the application context.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: MapDownloads(
                context.applicationContext,
                AndroidMapDownloadBackend(context.applicationContext),
            ).also { instance = it }
        }
    }
}


/**
 * Download and the restore from prefs accept only these ids.
 */
val indonesiaMaps = listOf(
    MapDownloadChoice("java", "Jawa"),
    MapDownloadChoice("sumatra", "Sumatra"),
    MapDownloadChoice("kalimantan", "Kalimantan"),
    MapDownloadChoice("sulawesi", "Sulawesi"),
    MapDownloadChoice("nusa-tenggara", "Nusa Tenggara"),
    MapDownloadChoice("maluku", "Maluku"),
    MapDownloadChoice("papua", "Papua")
)

/**
 * Many cities share one region id, so any of them downloads the whole region; only the label
 * differs, and download checks just the id.
 */
val indonesianCities = listOf(
    CityMapChoice("Jakarta", "DKI Jakarta", MapDownloadChoice("java", "Jawa (Jakarta)")),
    CityMapChoice("Bogor", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bogor)")),
    CityMapChoice("Depok", "Jawa Barat", MapDownloadChoice("java", "Jawa (Depok)")),
    CityMapChoice("Tangerang", "Banten", MapDownloadChoice("java", "Jawa (Tangerang)")),
    CityMapChoice("Bekasi", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bekasi)")),
    CityMapChoice("Bandung", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bandung)")),
    CityMapChoice("Semarang", "Jawa Tengah", MapDownloadChoice("java", "Jawa (Semarang)")),
    CityMapChoice("Yogyakarta", "D.I. Yogyakarta", MapDownloadChoice("java", "Jawa (Yogyakarta)")),
    CityMapChoice("Solo / Surakarta", "Jawa Tengah", MapDownloadChoice("java", "Jawa (Solo)")),
    CityMapChoice("Surabaya", "Jawa Timur", MapDownloadChoice("java", "Jawa (Surabaya)")),
    CityMapChoice("Malang", "Jawa Timur", MapDownloadChoice("java", "Jawa (Malang)")),
    CityMapChoice("Cirebon", "Jawa Barat", MapDownloadChoice("java", "Jawa (Cirebon)")),
    CityMapChoice("Serang", "Banten", MapDownloadChoice("java", "Jawa (Serang)")),
    CityMapChoice("Medan", "Sumatera Utara", MapDownloadChoice("sumatra", "Sumatra (Medan)")),
    CityMapChoice("Palembang", "Sumatera Selatan", MapDownloadChoice("sumatra", "Sumatra (Palembang)")),
    CityMapChoice("Pekanbaru", "Riau", MapDownloadChoice("sumatra", "Sumatra (Pekanbaru)")),
    CityMapChoice("Bandar Lampung", "Lampung", MapDownloadChoice("sumatra", "Sumatra (Lampung)")),
    CityMapChoice("Padang", "Sumatera Barat", MapDownloadChoice("sumatra", "Sumatra (Padang)")),
    CityMapChoice("Batam", "Kepulauan Riau", MapDownloadChoice("sumatra", "Sumatra (Batam)")),
    CityMapChoice("Banda Aceh", "Aceh", MapDownloadChoice("sumatra", "Sumatra (Aceh)")),
    CityMapChoice("Jambi", "Jambi", MapDownloadChoice("sumatra", "Sumatra (Jambi)")),
    CityMapChoice("Bengkulu", "Bengkulu", MapDownloadChoice("sumatra", "Sumatra (Bengkulu)")),
    CityMapChoice("Denpasar", "Bali", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Bali)")),
    CityMapChoice("Mataram", "Nusa Tenggara Barat", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Lombok)")),
    CityMapChoice("Kupang", "Nusa Tenggara Timur", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Kupang)")),
    CityMapChoice("Balikpapan", "Kalimantan Timur", MapDownloadChoice("kalimantan", "Kalimantan (Balikpapan)")),
    CityMapChoice("Samarinda", "Kalimantan Timur", MapDownloadChoice("kalimantan", "Kalimantan (Samarinda)")),
    CityMapChoice("Banjarmasin", "Kalimantan Selatan", MapDownloadChoice("kalimantan", "Kalimantan (Banjarmasin)")),
    CityMapChoice("Pontianak", "Kalimantan Barat", MapDownloadChoice("kalimantan", "Kalimantan (Pontianak)")),
    CityMapChoice("Palangka Raya", "Kalimantan Tengah", MapDownloadChoice("kalimantan", "Kalimantan (Palangka Raya)")),
    CityMapChoice("Makassar", "Sulawesi Selatan", MapDownloadChoice("sulawesi", "Sulawesi (Makassar)")),
    CityMapChoice("Manado", "Sulawesi Utara", MapDownloadChoice("sulawesi", "Sulawesi (Manado)")),
    CityMapChoice("Palu", "Sulawesi Tengah", MapDownloadChoice("sulawesi", "Sulawesi (Palu)")),
    CityMapChoice("Kendari", "Sulawesi Tenggara", MapDownloadChoice("sulawesi", "Sulawesi (Kendari)")),
    CityMapChoice("Gorontalo", "Gorontalo", MapDownloadChoice("sulawesi", "Sulawesi (Gorontalo)")),
    CityMapChoice("Ambon", "Maluku", MapDownloadChoice("maluku", "Maluku (Ambon)")),
    CityMapChoice("Jayapura", "Papua", MapDownloadChoice("papua", "Papua (Jayapura)"))
)
