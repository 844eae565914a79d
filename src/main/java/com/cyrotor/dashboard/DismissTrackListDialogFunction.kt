/*
 * Exposes the media repository's track-list dialog dismissal as a no-argument function value.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

internal class DismissTrackListDialogFunction(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.dismissTrackListDialog()
}
