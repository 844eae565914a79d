package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

/**
 * Does the same forwarding to toggleShuffle as ToggleShuffleFunction.
 */
internal class ToggleShuffleFunction2(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.toggleShuffle()
}
