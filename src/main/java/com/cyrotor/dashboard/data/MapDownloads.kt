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
    private val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A stored id of 0 or more means a download was enqueued before a restart. It starts as
     * WAITING until the first poll reports the real stage.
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
            while (isActive) {
                refresh()
                delay(1_000)
            }
        }
    }

    private suspend fun refresh() {
        val current = state.value
        // INSTALLING and FAILED are not polled. FAILED holds until the user retries or cancels.
        if (current.id < 0 ||
            current.stage in listOf(MapDownloadStage.INSTALLING, MapDownloadStage.FAILED)
        ) {
            return
        }
        val progress = withContext(Dispatchers.IO) {
            try {
                backend.progress(current.id)
            } catch (_: Throwable) {
                DownloadProgress(MapDownloadStage.FAILED, message = "Android download service unavailable")
            }
        }
        // Re-read after the IO wait. If the download was cancelled or replaced, or an install
        // started meanwhile, this poll result is stale and is dropped.
        val latest = state.value
        if (latest.id != current.id || latest.stage == MapDownloadStage.INSTALLING) {
            return
        }
        // While the stage stays READY, the existing message is kept, so a failed import's message
        // is not overwritten by the next poll.
        _state.value = latest.copy(
            stage = progress.stage,
            bytes = progress.bytes,
            total = progress.total,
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

    fun download(choice: MapDownloadChoice) {
        if (indonesiaMaps.none { it.id == choice.id } ||
            state.value.stage !in listOf(MapDownloadStage.IDLE, MapDownloadStage.FAILED)
        ) {
            return
        }
        try {
            if (state.value.id >= 0) backend.remove(state.value.id)
            val id = backend.enqueue(choice)
            // commit() is synchronous, so a failed write is detected here rather than lost.
            val saved = prefs
                .edit()
                .putLong("id", id)
                .putString("region", choice.id)
                .putBoolean("deferred", false)
                .commit()
            if (!saved) {
                // The enqueued download is removed so no request is left without a stored id.
                backend.remove(id)
                error("Cannot save download")
            }
            _state.value = MapDownloadState(id, choice, MapDownloadStage.WAITING)
        } catch (_: Exception) {
            // Stored state is cleared so a restart does not restore a half-saved download.
            prefs.edit().clear().apply()
            _state.value = MapDownloadState(
                choice = choice,
                message = "Android download service unavailable",
                stage = MapDownloadStage.FAILED,
            )
        }
    }

    fun later() {
        // The deferral is persisted, so later polls and restarts keep canInstall false.
        prefs.edit().putBoolean("deferred", true).apply()
        _state.value = state.value.copy(canInstall = false)
    }

    fun askToInstall() {
        prefs.edit().putBoolean("deferred", false).apply()
        _state.value = state.value.copy(canInstall = state.value.stage == MapDownloadStage.READY)
    }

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

    fun install(offline: OfflineMaps) {
        val current = state.value
        if (current.stage != MapDownloadStage.READY || offline.busy.value) return
        val uri = runCatching { backend.uri(current.id) }.getOrNull()
        if (uri == null) {
            _state.value = current.copy(
                stage = MapDownloadStage.FAILED,
                canInstall = false,
                message = "Download file missing. Retry download.",
            )
            return
        }
        _state.value = current.copy(
            stage = MapDownloadStage.INSTALLING,
            canInstall = false,
            message = "",
        )
        offline.import(uri, "${current.choice!!.id}.map") { ok ->
            scope.launch {
                if (ok) {
                    runCatching { backend.remove(current.id) }
                    prefs.edit().clear().apply()
                    _state.value = MapDownloadState(message = "Offline map ready")
                } else {
                    // The stage stays READY with canInstall true, so the user can retry the
                    // install.
                    prefs.edit().putBoolean("deferred", false).apply()
                    _state.value = current.copy(canInstall = true, message = offline.message.value)
                }
            }
        }
    }

    fun close() {
        scope.cancel()
    }

    companion object {
        @Volatile
        private var instance: MapDownloads? = null

        /**
         * Double-checked locking on the volatile field creates one instance. applicationContext
         * avoids holding an Activity.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: MapDownloads(
                context.applicationContext,
                AndroidMapDownloadBackend(context.applicationContext),
            ).also { instance = it }
        }
    }
}
