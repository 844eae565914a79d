/*
 * Exposes the media repository's play-prompt dismissal as a no-argument function value.
 */
package com.cyrotor.dashboard

import com.cyrotor.dashboard.data.MediaRepository

internal class DismissPlayPromptFunction(
    private val repository: MediaRepository,
) : (() -> Unit) {
    override operator fun invoke() = repository.dismissPlayPrompt()
}
