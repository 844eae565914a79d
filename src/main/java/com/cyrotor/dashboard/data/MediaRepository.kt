/*
 * Runs a dashboard media panel that plays device audio files with its own MediaPlayer or, when no
 * local track is selected, forwards play and skip commands to an Android media session or to
 * dispatched media key events. Every public action first checks currentLocalTrack; while it is
 * set, local playback wins and the session and key paths are skipped. The track list merges
 * user-picked document URIs with the results of collectFoundTracks, runs on the IO dispatcher, and
 * is sorted by sortMode before being published to deviceTracks. Picked tracks, the scan cache, the
 * last played track, sort mode and shuffle are stored as SharedPreferences values, mostly JSON.
 * Shuffle keeps a bounded history so that previous can step back through randomly chosen tracks.
 */
package com.cyrotor.dashboard.data

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction reads preferences synchronously in init, may start a background scan, and registers
 * a broadcast receiver on the supplied context.
 */
class MediaRepository(internal val context: Context) {
    private val manager = context.getSystemService(MediaSessionManager::class.java)
    private val audio = context.getSystemService(AudioManager::class.java)
    private val component = ComponentName(context, MediaListener::class.java)
    private val prefs = context.getSharedPreferences("local_music", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. Main.immediate applies
     * scan results and completion advances on the main thread, and runs at once when already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val state = MutableStateFlow(MediaState())
    val deviceTracks = MutableStateFlow<List<DeviceTrack>>(emptyList())
    val currentLocalTrack = MutableStateFlow<DeviceTrack?>(null)

    /**
     * A stored name that no longer matches an enum constant makes valueOf throw, so the stored
     * mode falls back to NAME_ASC.
     */
    val sortMode = MutableStateFlow(
        try {
            TrackSortMode.valueOf(prefs.getString("sort_mode", TrackSortMode.NAME_ASC.name) ?: TrackSortMode.NAME_ASC.name)
        } catch (_: Throwable) {
            TrackSortMode.NAME_ASC
        }
    )
    val shuffleEnabled = MutableStateFlow(
        try {
            prefs.getBoolean("shuffle_enabled", false)
        } catch (_: Throwable) {
            false
        }
    )
    /**
     * Set by toggle when nothing is playing and there is no session to control.
     */
    val showPlayPrompt = MutableStateFlow(false)
    val showTrackList = MutableStateFlow(false)
    val isScanningTracks = MutableStateFlow(false)

    /**
     * Holds user-picked URIs, newest first because new entries go in at index 0. Only the first
     * 200 are persisted.
     */
    internal val customTracks = mutableListOf<DeviceTrack>()
    /**
     * Holds the last unsorted scan result, or the merged cache. Changing the sort mode re-sorts
     * this list without a new scan.
     */
    private val rawScannedTracks = mutableListOf<DeviceTrack>()
    /**
     * Acts as a stack of tracks that were left by a recorded advance. pickPreviousTrack pops from
     * the end, and playLocalTrack caps it at 100 entries.
     */
    private val shuffleHistory = mutableListOf<DeviceTrack>() // 🔀 Log track acak untuk "Sebelumnya"

    /**
     * Holds the bound media session. When it is null and tracks exist, next and previous start
     * local playback instead.
     */
    private var controller: MediaController? = null
    private var localPlayer: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var subscribed = false

    /**
     * On permanent or transient loss, the player is released but the track is kept, so toggle can
     * start it again. Ducking and regaining focus do not trigger any action here.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            stopAndReleaseLocalPlayerKeepTrack()
        }
    }

    /**
     * On screen off, shutdown or audio becoming noisy, local playback stops first. External
     * playback is then paused and stopped through the session if it reports playing, or with a
     * stop key if any music is active.
     */
    private val powerOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (action == Intent.ACTION_SHUTDOWN ||
                action == Intent.ACTION_SCREEN_OFF ||
                action == AudioManager.ACTION_AUDIO_BECOMING_NOISY ||
                action == "android.intent.action.QUICKBOOT_POWEROFF" ||
                action == "com.htc.intent.action.QUICKBOOT_POWEROFF"
            ) {
                stopAndReleaseLocalPlayerKeepTrack()
                
                try {
                    if (controller != null && state.value.playing) {
                        controller?.transportControls?.pause()
                        controller?.transportControls?.stop()
                    } else if (audio.isMusicActive) {
                        sendKey(KeyEvent.KEYCODE_MEDIA_STOP)
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Playback and metadata changes rebuild the panel state. A destroyed session goes through
     * refresh instead.
     */
    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(playback: PlaybackState?) = publish()
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish()
        override fun onSessionDestroyed() = refresh()
    }

    /**
     * Rebinds to the new session set. A null list is treated as empty, which leaves controller
     * null.
     */
    private val sessions = MediaSessionManager.OnActiveSessionsChangedListener { bind(it.orEmpty()) }

    /**
     * Custom tracks must load before the cache because loadCachedTracks puts them first in the
     * merged list. The last track is restored before any publish, so the local state takes over
     * the panel.
     */
    init {
        loadCustomTracks()
        loadCachedTracks()
        loadLastLocalTrack()
        // Picked files remain readable through persisted URI grants, so a scan is worth starting
        // even without the storage permission.
        if (hasAudioPermission() || customTracks.isNotEmpty()) {
            scanDeviceTracks()
        }
        
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SHUTDOWN)
                addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                addAction("android.intent.action.QUICKBOOT_POWEROFF")
                addAction("com.htc.intent.action.QUICKBOOT_POWEROFF")
            }
            // From Android 13 an export flag must be passed when registering a receiver at
            // runtime.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(powerOffReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(powerOffReceiver, filter)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The new mode is persisted, and the list is re-sorted from rawScannedTracks immediately.
     */
    fun setSortMode(mode: TrackSortMode) {
        sortMode.value = mode
        prefs.edit().putString("sort_mode", mode.name).apply()
        applySortAndPublish()
    }

    /**
     * Turning shuffle off drops the history so that a later previous walks the list in order.
     * Republishing refreshes the shuffle marker in the artist line.
     */
    fun toggleShuffle() {
        val newValue = !shuffleEnabled.value
        shuffleEnabled.value = newValue
        prefs.edit().putBoolean("shuffle_enabled", newValue).apply()
        
        if (!newValue) {
            shuffleHistory.clear() // Bersihkan riwayat shuffle saat dimatikan
        }
        
        if (currentLocalTrack.value != null) {
            publishLocalState()
        }
    }

    /**
     * Name modes compare case-insensitively first and then case-sensitively as a tie-break. For
     * example, "beta", "alpha" and "Alpha" sort ascending as "Alpha", "alpha", "beta", because 'A'
     * sorts before 'a'. Date modes sort by addedAtSec with id as the tie-break.
     */
    private fun sortTrackList(input: List<DeviceTrack>, mode: TrackSortMode = sortMode.value): List<DeviceTrack> {
        return when (mode) {
            TrackSortMode.NAME_ASC -> input.sortedWith(
                compareBy<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenBy { it.title }
            )
            TrackSortMode.NAME_DESC -> input.sortedWith(
                compareByDescending<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenByDescending { it.title }
            )
            TrackSortMode.DATE_NEWEST -> input.sortedWith(
                compareByDescending<DeviceTrack> { it.addedAtSec }.thenByDescending { it.id }
            )
            TrackSortMode.DATE_OLDEST -> input.sortedWith(
                compareBy<DeviceTrack> { it.addedAtSec }.thenBy { it.id }
            )
        }
    }

    /**
     * Falls back to the currently published list when no raw scan or cache data exists yet.
     */
    private fun applySortAndPublish() {
        val base = if (rawScannedTracks.isNotEmpty()) rawScannedTracks else deviceTracks.value
        deviceTracks.value = sortTrackList(base, sortMode.value)
    }

    /**
     * Matches by URI string, then by id, then by a case-insensitive title, and returns -1 if
     * nothing matches. An id of 0 is skipped because loadLastLocalTrack uses 0 when the id is
     * missing.
     */
    private fun indexOfTrack(list: List<DeviceTrack>, target: DeviceTrack): Int {
        val exactIndex = list.indexOfFirst { it.uri.toString() == target.uri.toString() }
        if (exactIndex >= 0) return exactIndex
        if (target.id != 0L) {
            val idIndex = list.indexOfFirst { it.id == target.id }
            if (idIndex >= 0) return idIndex
        }
        return list.indexOfFirst { it.title.equals(target.title, ignoreCase = true) }
    }

    /**
     * Checks the same permission that requiredAudioPermission returns: READ_MEDIA_AUDIO on Android
     * 13 and later, otherwise READ_EXTERNAL_STORAGE.
     */
    fun hasAudioPermission(): Boolean {
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }
    fun requiredAudioPermission(): String = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * Rescans only when the list is empty. A selected local track takes priority. Otherwise the
     * session is detached and the key-based system state is shown.
     */
    fun start() {
        if (deviceTracks.value.isEmpty() && (hasAudioPermission() || customTracks.isNotEmpty())) {
            scanDeviceTracks()
        }
        if (currentLocalTrack.value != null) {
            publishLocalState()
            return
        }
        stopSessionListener()
        systemState()
    }
    /**
     * Unlike start, leaves the session binding in place.
     */
    fun refresh() {
        if (currentLocalTrack.value != null) {
            publishLocalState()
            return
        }
        systemState()
    }

    /**
     * Prefers a session that is currently playing, otherwise takes the first one. The old callback
     * is unregistered before replacement, and the main-looper handler delivers callbacks on the UI
     * thread.
     */
    private fun bind(available: List<MediaController>) {
        controller?.unregisterCallback(callback)
        controller = available.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: available.firstOrNull()
        controller?.registerCallback(callback, Handler(Looper.getMainLooper()))
        publish()
    }

    /**
     * Capability flags test bits of the session's actions mask. Because infix and binds tighter
     * than !=, each test is (bits and actions) != 0. For example, a playing session whose actions
     * contain only ACTION_PAUSE still gets canPlay true.
     */
    private fun publish() {
        if (currentLocalTrack.value != null) {
            publishLocalState()
            return
        }
        val activeController = controller
        if (activeController == null) {
            state.value = MediaState()
            return
        }
        val playback = activeController.playbackState
        // A missing playback state counts as no actions and not playing, so all three capability
        // flags become false.
        val actions = playback?.actions ?: 0L
        val playing = playback?.state == PlaybackState.STATE_PLAYING
        val play = if (playing) PlaybackState.ACTION_PAUSE else PlaybackState.ACTION_PLAY
        val metadata = activeController.metadata
        val rawTitle = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
        val title = if (rawTitle.isNullOrBlank()) "Media Controls" else rawTitle
        val rawArtist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        val artist = if (rawArtist.isNullOrBlank()) "Android media session" else rawArtist
        state.value = MediaState(
            title = title,
            artist = artist,
            playing = playing,
            canPlay = (play or PlaybackState.ACTION_PLAY_PAUSE) and actions != 0L,
            canPrevious = PlaybackState.ACTION_SKIP_TO_PREVIOUS and actions != 0L,
            canNext = PlaybackState.ACTION_SKIP_TO_NEXT and actions != 0L
        )
    }

    /**
     * isPlaying is guarded because calling it on a player in a bad state can throw. A null player
     * counts as paused. The positional arguments follow MediaState's constructor order, and the
     * shuffle flag is passed alongside the marker appended to the artist text.
     */
    internal fun publishLocalState() {
        val local = currentLocalTrack.value ?: return
        val playing = try { localPlayer?.isPlaying ?: false } catch (_: Throwable) { false }
        val artistText = if (shuffleEnabled.value) "${local.artist} · 🔀 Acak" else local.artist
        state.value = MediaState(
            local.title,
            artistText,
            playing,
            true,
            true,
            true,
            false,
            shuffleEnabled.value,
            true
        )
    }

    /**
     * The placeholder sets systemControls, which makes next, previous and toggle use media key
     * events.
     */
    private fun systemState() {
        if (currentLocalTrack.value != null) {
            publishLocalState()
            return
        }
        state.value = MediaState(
            title = "Media Controls",
            artist = "System controls · start music in its app",
            systemControls = true,
            canPlay = true,
            canPrevious = true,
            canNext = true
        )
    }

    /**
     * Sends a down event and then an up event, forming one complete key press for the current
     * media receiver. A runtime failure is reported through the artist line instead of being
     * thrown.
     */
    private fun sendKey(code: Int) {
        try {
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        } catch (_: RuntimeException) {
            state.value = state.value.copy(artist = "Media control unavailable · open music app")
        }
    }

    /**
     * A one-item list returns its only track, and an empty list returns fromTrack. Shuffle picks
     * any index except the current one, so with the current track unknown (-1) every index is
     * eligible. Sequential order wraps: in a 3-item list, index 2 goes to 0, and -1 also goes to
     * 0.
     */
    internal fun pickNextTrack(list: List<DeviceTrack>, fromTrack: DeviceTrack): DeviceTrack {
        if (list.size <= 1) return list.firstOrNull() ?: fromTrack
        val index = indexOfTrack(list, fromTrack)

        return if (shuffleEnabled.value) {
            // Acak lagu berikutnya tanpa duplikat langsung
            val availableIndices = list.indices.filter { it != index }
            list[availableIndices.random()]
        } else {
            val nextIdx = if (index in 0 until list.size - 1) index + 1 else 0
            list[nextIdx]
        }
    }

    /**
     * In shuffle mode, history entries are popped until one is still in the list and differs from
     * the current URI. Entries that do not qualify are discarded. With an empty history it picks
     * randomly like next. Sequential order wraps backwards: in a 4-item list, index 0 or -1 goes
     * to 3.
     */
    private fun pickPreviousTrack(list: List<DeviceTrack>, fromTrack: DeviceTrack): DeviceTrack {
        if (list.size <= 1) return list.firstOrNull() ?: fromTrack

        if (shuffleEnabled.value) {
            // Loncat kembali ke riwayat shuffle jika tersedia
            while (shuffleHistory.isNotEmpty()) {
                val historyTrack = shuffleHistory.removeAt(shuffleHistory.lastIndex)
                val foundIndex = indexOfTrack(list, historyTrack)
                if (foundIndex >= 0 && list[foundIndex].uri.toString() != fromTrack.uri.toString()) {
                    return list[foundIndex]
                }
            }
            // Jika riwayat kosong, acak lagi dari daftar
            val index = indexOfTrack(list, fromTrack)
            val availableIndices = list.indices.filter { it != index }
            return list[availableIndices.random()]
        }

        val index = indexOfTrack(list, fromTrack)
        val prevIdx = if (index <= 0) list.size - 1 else index - 1
        return list[prevIdx]
    }

    /**
     * Does not record history, so stepping back does not add entries for a later previous to
     * return to. With one track or fewer it rescans, then picks from the fresh sorted list.
     */
    fun previous() {
        val local = currentLocalTrack.value
        if (local != null) {
            val list = deviceTracks.value
            if (list.size > 1) {
                playLocalTrack(pickPreviousTrack(list, local))
            } else {
                scanDeviceTracks { scanned ->
                    if (scanned.size > 1) {
                        playLocalTrack(pickPreviousTrack(scanned, local))
                    } else if (scanned.isNotEmpty()) {
                        playLocalTrack(scanned.first())
                    }
                }
            }
            return
        }
        // Without a session, the track list becomes the player: previous starts at the last track,
        // or a random one when shuffle is on.
        if (deviceTracks.value.isNotEmpty() && controller == null) {
            val list = deviceTracks.value
            val nextTrack = if (shuffleEnabled.value) list.random() else list.last()
            playLocalTrack(nextTrack)
            return
        }
        if (state.value.systemControls) sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) else if (state.value.canPrevious) controller?.transportControls?.skipToPrevious()
    }

    /**
     * Records the current track in history, so that pickPreviousTrack can return to it in shuffle
     * mode.
     */
    fun next() {
        val local = currentLocalTrack.value
        if (local != null) {
            val list = deviceTracks.value
            if (list.size > 1) {
                playLocalTrack(pickNextTrack(list, local), true, local)
            } else {
                scanDeviceTracks { scanned ->
                    if (scanned.size > 1) {
                        playLocalTrack(pickNextTrack(scanned, local), true, local)
                    } else if (scanned.isNotEmpty()) {
                        playLocalTrack(scanned.first())
                    }
                }
            }
            return
        }
        // Without a session, next starts local playback at the first track, or a random one when
        // shuffle is on.
        if (deviceTracks.value.isNotEmpty() && controller == null) {
            val list = deviceTracks.value
            val nextTrack = if (shuffleEnabled.value) list.random() else list.first()
            playLocalTrack(nextTrack)
            return
        }
        if (state.value.systemControls) sendKey(KeyEvent.KEYCODE_MEDIA_NEXT) else if (state.value.canNext) controller?.transportControls?.skipToNext()
    }

    /**
     * Pausing a local track releases the player entirely. Resuming goes through playLocalTrack,
     * which opens the file again from the start.
     */
    fun toggle() {
        val local = currentLocalTrack.value
        if (local != null) {
            val playing = try { localPlayer?.isPlaying ?: false } catch (_: Throwable) { false }
            if (playing) {
                try {
                    localPlayer?.stop()
                    localPlayer?.release()
                } catch (_: Throwable) {}
                localPlayer = null
                publishLocalState()
            } else {
                playLocalTrack(local)
            }
            return
        }

        // Without a usable session, a play/pause key is sent only if some audio is active.
        // Otherwise the UI is asked to show the play prompt.
        if (state.value.systemControls || controller == null) {
            val active = try { audio.isMusicActive } catch (_: Throwable) { false }
            if (active) {
                sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            } else {
                showPlayPrompt.value = true
            }
            return
        }

        // Playing a session first seeks to zero, so a paused session track starts over.
        if (state.value.canPlay) {
            if (state.value.playing) {
                controller?.transportControls?.pause()
            } else {
                controller?.transportControls?.seekTo(0L)
                controller?.transportControls?.play()
            }
        }
    }

    fun dismissPlayPrompt() {
        showPlayPrompt.value = false
    }

    /**
     * Hides the prompt, opens the list, and starts a scan. If a scan is already running, this call
     * returns immediately.
     */
    fun openTrackListDialog() {
        showPlayPrompt.value = false
        showTrackList.value = true
        scanDeviceTracks()
    }

    fun dismissTrackListDialog() {
        showTrackList.value = false
    }

    /**
     * Stop and release sit in separate try blocks so that stop failing in an invalid player state
     * still lets reset and release run. The track stays selected, and the panel shows it as
     * paused.
     */
    fun stopAndReleaseLocalPlayerKeepTrack() {
        try {
            localPlayer?.stop()
        } catch (_: Throwable) {
        }
        try {
            localPlayer?.reset()
            localPlayer?.release()
        } catch (_: Throwable) {
        }
        localPlayer = null
        abandonAudioFocus()
        if (currentLocalTrack.value != null) {
            publishLocalState()
        }
    }

    /**
     * Also removes the persisted last track, so the next start of the app does not restore it.
     */
    fun stopLocalPlayback() {
        stopAndReleaseLocalPlayerKeepTrack()
        currentLocalTrack.value = null
        prefs.edit().remove("last_local_track").apply()
        systemState()
    }

    /**
     * On Android O and later, abandons the request stored by requestAudioFocus. Earlier versions
     * abandon by listener.
     */
    private fun abandonAudioFocus() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                focusRequest?.let { audio.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audio.abandonAudioFocus(audioFocusListener)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The grant result is not checked, so playback continues whatever the request returns.
     */
    private fun requestAudioFocus() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(audioFocusListener, Handler(Looper.getMainLooper()))
                    .build()
                focusRequest = req
                audio.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                audio.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The default previousTrack is read before currentLocalTrack is replaced. History is added
     * only on request and only when the URI changes, and the oldest entry is dropped once the size
     * passes 100.
     */
    fun playLocalTrack(track: DeviceTrack, recordHistory: Boolean = false, previousTrack: DeviceTrack? = currentLocalTrack.value) {
        // 🔀 Simpan transisi riwayat khusus ke Shuffle History agar Sebelumnya dapat melompat acak
        if (recordHistory && previousTrack != null && previousTrack.uri.toString() != track.uri.toString()) {
            shuffleHistory.add(previousTrack)
            if (shuffleHistory.size > 100) {
                shuffleHistory.removeAt(0)
            }
        }

        // Any existing player is released before a new one is built, so only one MediaPlayer is
        // held at a time.
        try {
            localPlayer?.reset()
            localPlayer?.release()
        } catch (_: Throwable) {}
        localPlayer = null

        // The track is stored and persisted before preparation. On failure the in-memory selection
        // is cleared, but the saved copy stays.
        currentLocalTrack.value = track
        saveLastLocalTrack(track)

        var created: MediaPlayer? = null
        try {
            requestAudioFocus()
            val mp = MediaPlayer().also { created = it }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(context, track.uri)
            
            // The identity check ignores completions from players that have already been replaced.
            // The launch takes the advance out of the listener callback.
            mp.setOnCompletionListener { finishedMp ->
                if (localPlayer == finishedMp) {
                    scope.launch { nextTrackCompletion(track) }
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mp.setOnErrorListener { errorMp, _, _ ->
                try {
                    errorMp.reset()
                    errorMp.release()
                } catch (_: Throwable) {}
                if (localPlayer == errorMp) localPlayer = null
                publishLocalState()
                true
            }

            // prepare runs synchronously on the calling thread. localPlayer is assigned only after
            // start succeeds.
            mp.prepare()
            mp.start()
            localPlayer = mp

            publishLocalState()
            if (deviceTracks.value.isEmpty() && (hasAudioPermission() || customTracks.isNotEmpty())) {
                scanDeviceTracks()
            }
        } catch (_: Exception) {
            runCatching { created?.release() }
            abandonAudioFocus()
            currentLocalTrack.value = null
            localPlayer = null
            state.value = state.value.copy(artist = "Tidak dapat memutar file audio ini")
        }
    }

    /**
     * Advances from the finished track with history recorded, as next does. If the list has one
     * track or fewer it rescans first.
     */
    private suspend fun nextTrackCompletion(track: DeviceTrack) {
        val list = deviceTracks.value
        if (list.size > 1) {
            playLocalTrack(pickNextTrack(list, track), true, track)
        } else {
            scanDeviceTracks { scanned ->
                if (scanned.size > 1) {
                    playLocalTrack(pickNextTrack(scanned, track), true, track)
                } else if (scanned.isNotEmpty()) {
                    playLocalTrack(scanned.first())
                }
            }
        }
    }

    /**
     * A scan already in progress makes a plain call return. A call with a callback still launches
     * a second scan. The unsorted result feeds rawScannedTracks and the cache, while the callback
     * receives the sorted list.
     */
    fun scanDeviceTracks(onComplete: ((List<DeviceTrack>) -> Unit)? = null) {
        if (isScanningTracks.value && onComplete == null) return

        isScanningTracks.value = true
        scope.launch {
            val scanned = withContext(Dispatchers.IO) {
                collectFoundTracks()
            }
            
            rawScannedTracks.clear()
            rawScannedTracks.addAll(scanned)

            val resultList = sortTrackList(scanned, sortMode.value)
            deviceTracks.value = resultList
            saveCachedTracks(scanned) // Simpan versi mentah (unsorted) untuk sortir ulang instan saat boot offline
            isScanningTracks.value = false
            onComplete?.invoke(resultList)
        }
    }

    /**
     * Persisting the read grant lets the URI be reopened after restart. The call is allowed to
     * fail for URIs that do not support it.
     */
    fun addPickedAudioFiles(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val now = System.currentTimeMillis() / 1000L
        uris.forEachIndexed { index, uri ->
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Throwable) {
            }

            // The display name is read from the provider. If that fails, the last path segment or
            // a fixed fallback is used instead.
            val name = try {
                context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            } catch (_: Throwable) {
                null
            } ?: (uri.lastPathSegment ?: "Lagu")

            // Strips any leading directories and the last extension: "Music/song.mp3" becomes
            // "song".
            var title = name.substringAfterLast("/").substringBeforeLast(".")
            if (title.isBlank()) title = "Lagu Pilihan"

            // Duplicate URIs are skipped. Each new file goes in at index 0, so a batch ends up in
            // reverse order. Adding index to the id and addedAtSec keeps them distinct within a
            // batch.
            if (customTracks.none { it.uri == uri }) {
                customTracks.add(
                    0,
                    DeviceTrack(
                        id = System.currentTimeMillis() + customTracks.size + index,
                        title = title,
                        artist = "Memori / USB",
                        durationMs = 0L,
                        uri = uri,
                        addedAtSec = now + index
                    )
                )
            }
        }
        saveCustomTracks()
        scanDeviceTracks()
    }

    /**
     * Because new files go in at the front, take(200) keeps the most recently added ones. Duration
     * is not stored.
     */
    private fun saveCustomTracks() {
        val arr = JSONArray()
        customTracks.take(200).forEach { track ->
            arr.put(JSONObject().apply {
                put("id", track.id)
                put("title", track.title)
                put("artist", track.artist)
                put("uri", track.uri.toString())
                put("addedAtSec", track.addedAtSec)
            })
        }
        prefs.edit().putString("custom_tracks", arr.toString()).apply()
    }

    /**
     * If the JSON cannot be parsed, the list is left untouched. Entries without a URI are skipped.
     * A missing addedAtSec is derived as id / 1000, since ids from addPickedAudioFiles are based
     * on milliseconds.
     */
    private fun loadCustomTracks() {
        val raw = try {
            prefs.getString("custom_tracks", null)
        } catch (_: Throwable) {
            null
        } ?: return
        try {
            val arr = JSONArray(raw)
            customTracks.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val uriStr = obj.optString("uri", "")
                if (uriStr.isBlank()) continue
                val id = obj.optLong("id", i.toLong())
                customTracks.add(
                    DeviceTrack(
                        id = id,
                        title = obj.optString("title", "Lagu"),
                        artist = obj.optString("artist", "Memori / USB"),
                        durationMs = 0L,
                        uri = Uri.parse(uriStr),
                        addedAtSec = obj.optLong("addedAtSec", id / 1000L)
                    )
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Stores at most the first 400 tracks of the unsorted scan.
     */
    private fun saveCachedTracks(tracks: List<DeviceTrack>) {
        try {
            val arr = JSONArray()
            tracks.take(400).forEach { track ->
                arr.put(JSONObject().apply {
                    put("id", track.id)
                    put("title", track.title)
                    put("artist", track.artist)
                    put("durationMs", track.durationMs)
                    put("uri", track.uri.toString())
                    put("addedAtSec", track.addedAtSec)
                })
            }
            prefs.edit().putString("cached_device_tracks", arr.toString()).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Publishes a list at once, before any scan finishes. Custom tracks come first, cached ones
     * are added after, and duplicates are dropped by URI string. Here a missing addedAtSec
     * defaults to the id itself.
     */
    private fun loadCachedTracks() {
        val raw = try {
            prefs.getString("cached_device_tracks", null)
        } catch (_: Throwable) {
            null
        }

        val unifiedCache = mutableListOf<DeviceTrack>()
        val seenUris = mutableSetOf<String>()

        customTracks.forEach { track ->
            val uriStr = track.uri.toString()
            if (seenUris.add(uriStr)) {
                unifiedCache.add(track)
            }
        }

        if (!raw.isNullOrBlank()) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val uriStr = obj.optString("uri", "")
                    if (uriStr.isNotBlank() && seenUris.add(uriStr)) {
                        val id = obj.optLong("id", i.toLong())
                        unifiedCache.add(
                            DeviceTrack(
                                id = id,
                                title = obj.optString("title", "Lagu"),
                                artist = obj.optString("artist", "Musik Perangkat"),
                                durationMs = obj.optLong("durationMs", 0L),
                                uri = Uri.parse(uriStr),
                                addedAtSec = obj.optLong("addedAtSec", id)
                            )
                        )
                    }
                }
            } catch (_: Throwable) {
            }
        }

        // When both sources are empty, the existing list is left as it is.
        if (unifiedCache.isNotEmpty()) {
            rawScannedTracks.clear()
            rawScannedTracks.addAll(unifiedCache)
            deviceTracks.value = sortTrackList(unifiedCache, sortMode.value)
        }
    }

    private fun saveLastLocalTrack(track: DeviceTrack) {
        try {
            val obj = JSONObject().apply {
                put("id", track.id)
                put("title", track.title)
                put("artist", track.artist)
                put("durationMs", track.durationMs)
                put("uri", track.uri.toString())
                put("addedAtSec", track.addedAtSec)
            }
            prefs.edit().putString("last_local_track", obj.toString()).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Restores only the selection, without a player. The panel shows it as paused, and toggle
     * starts it.
     */
    private fun loadLastLocalTrack() {
        val raw = try {
            prefs.getString("last_local_track", null)
        } catch (_: Throwable) {
            null
        } ?: return
        try {
            val obj = JSONObject(raw)
            val uriStr = obj.optString("uri", "")
            if (uriStr.isBlank()) return
            val id = obj.optLong("id", 0L)
            currentLocalTrack.value = DeviceTrack(
                id = id,
                title = obj.optString("title", "Lagu"),
                artist = obj.optString("artist", "Musik Perangkat"),
                durationMs = obj.optLong("durationMs", 0L),
                uri = Uri.parse(uriStr),
                addedAtSec = obj.optLong("addedAtSec", id)
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Removal is attempted only when the subscribed flag is set. A SecurityException on removal is
     * ignored. The controller's callback is always detached, and the controller is cleared.
     */
    private fun stopSessionListener() {
        if (subscribed) {
            try {
                manager.removeOnActiveSessionsChangedListener(sessions)
            } catch (_: SecurityException) {
            }
        }
        subscribed = false
        controller?.unregisterCallback(callback)
        controller = null
    }

    /**
     * Only detaches the session listener. Local playback and the broadcast receiver are not
     * touched.
     */
    fun stop() = stopSessionListener()
}
