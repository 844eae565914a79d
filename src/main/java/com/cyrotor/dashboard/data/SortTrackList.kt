/*
 * Returns a new list of tracks ordered by the chosen mode, leaving the receiver unchanged.
 */
package com.cyrotor.dashboard.data

/**
 * Titles compare without regard to case. Ties fall back to id in the same direction, so equal keys
 * still sort the same way every time.
 */
internal fun List<DeviceTrack>.sortTrackList(sort: TrackSortMode): List<DeviceTrack> {
    return when (sort) {
        TrackSortMode.NAME_ASC -> sortedWith(compareBy<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenBy { it.id })
        TrackSortMode.NAME_DESC -> sortedWith(compareByDescending<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenByDescending { it.id })
        TrackSortMode.DATE_NEWEST -> sortedWith(compareByDescending<DeviceTrack> { it.addedAtSec }.thenByDescending { it.id })
        TrackSortMode.DATE_OLDEST -> sortedWith(compareBy<DeviceTrack> { it.addedAtSec }.thenBy { it.id })
    }
}
