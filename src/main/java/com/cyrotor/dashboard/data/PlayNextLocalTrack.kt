package com.cyrotor.dashboard.data

/**
 * Plays the track picked after [current], scanning the device library first when no
 * tracks are loaded yet.
 */
internal fun MediaRepository.playNextLocalTrack(current: DeviceTrack) {
    val cachedList = deviceTracks.value
    if (cachedList.isNotEmpty()) {
        val next = pickNextTrack(cachedList, current)
        playLocalTrack(next, true, current)
        return
    }
    // Nothing cached yet, so scan first. An empty scan republishes the local state instead of
    // playing anything.
    scanDeviceTracks { list ->
        if (list.isNotEmpty()) {
            val next = pickNextTrack(list, current)
            playLocalTrack(next, true, current)
        } else {
            publishLocalState()
        }
    }
}
