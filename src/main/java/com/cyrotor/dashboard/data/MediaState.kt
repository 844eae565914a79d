/*
 * Immutable playback snapshot whose defaults describe no active media session, with every boolean
 * flag false.
 */
package com.cyrotor.dashboard.data

data class MediaState(
    val title: String = "No media session",
    val artist: String = "Open your music app",
    val playing: Boolean = false,
    val canPlay: Boolean = false,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val systemControls: Boolean = false,
    val shuffle: Boolean = false,
    val isLocalPlayer: Boolean = false
)
