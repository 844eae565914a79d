package com.cyrotor.dashboard.data

internal fun List<DeviceTrack>.sortTrackList(sort: LocalLibrarySort): List<DeviceTrack> {
    // The id breaks ties between equal titles or timestamps, and the descending sorts reverse that
    // tiebreak too.
    return when (sort) {
        LocalLibrarySort.TITLE_ASC -> sortedWith(compareBy<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenBy { it.id })
        LocalLibrarySort.TITLE_DESC -> sortedWith(compareByDescending<DeviceTrack, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenByDescending { it.id })
        LocalLibrarySort.NEWEST -> sortedWith(compareByDescending<DeviceTrack> { it.addedAtSec }.thenByDescending { it.id })
        LocalLibrarySort.OLDEST -> sortedWith(compareBy<DeviceTrack> { it.addedAtSec }.thenBy { it.id })
    }
}
