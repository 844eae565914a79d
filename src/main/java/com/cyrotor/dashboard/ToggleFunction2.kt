package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

/**
 * Does the same forwarding to toggle as ToggleFunction.
 */
internal class ToggleFunction2(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.toggle()
}
