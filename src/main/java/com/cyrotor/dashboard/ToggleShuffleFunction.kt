/*
 * Forwards each call to the media repository's toggleShuffle action, as a no-argument function
 * value.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

internal class ToggleShuffleFunction(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.toggleShuffle()
}
