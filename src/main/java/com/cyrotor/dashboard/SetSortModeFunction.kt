/*
 * Forwards the chosen TrackSortMode to the media repository's setSortMode, exposed as a
 * one-argument function value.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository
import com.cyrotor.dashboard.data.TrackSortMode

internal class SetSortModeFunction(
    private val repository: MediaRepository,
) : ((TrackSortMode) -> Unit) {
    override operator fun invoke(mode: TrackSortMode) = repository.setSortMode(mode)
}
