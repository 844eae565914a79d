package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

/**
 * Does the same forwarding to toggleShuffle as ToggleShuffleFunction, for the track-list dialog.
 */
internal class TrackListToggleShuffleFunction(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.toggleShuffle()
}
