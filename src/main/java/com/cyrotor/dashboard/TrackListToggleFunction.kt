package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

/**
 * Does the same forwarding to toggle as ToggleFunction, for the track-list dialog.
 */
internal class TrackListToggleFunction(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.toggle()
}
